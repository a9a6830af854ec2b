/*
 * Compose accessors for the app container and its state flows, which recompose their callers when
 * config or progress changes.
 */
package app.cydavia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf

import app.cydavia.data.Progress
import app.cydavia.data.ServerConfig

/**
 * Reading it without a provider throws.
 */
val LocalApp = staticCompositionLocalOf<AppContainer> { error("AppContainer missing") }

/**
 * A null config yields a default ServerConfig().
 */
@Composable
fun rememberConfig(): ServerConfig =
    LocalApp.current.config.collectAsState().value ?: ServerConfig()

@Composable
fun rememberProgress(): Map<String, Progress> =
    LocalApp.current.progress.collectAsState().value
