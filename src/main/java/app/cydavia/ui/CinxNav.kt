/*
 * The app's navigation host. It waits for the first stored state, starts in settings when no server
 * is set and in home otherwise, and keeps the back stack rooted at home: without a server settings
 * is the only entry, a raised needProfile puts the profile picker on top of home. Cast commands
 * sent to this device are collected here, because they navigate. One composable block per route.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.cydavia.LocalApp
import app.cydavia.data.Kind
import kotlinx.coroutines.launch

@Composable
fun CinxNav() {
    val app = LocalApp.current
    val state by app.state.collectAsState()
    val needProfile by app.needProfile.collectAsState()
    val nav = rememberNavController()
    val ctx = LocalContext.current
    // Nothing is shown until the store has been read once.
    val hasServer = (state ?: return).active?.hasServer == true
    val start = remember { if (hasServer) Routes.HOME else Routes.SETTINGS }

    // The screens draw on the theme's background, with its text colour as the content colour.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { NavHost(nav, startDestination = start) {
        composable(Routes.HOME) {
            HomeScreen(
                onOpen = GoRouteFunction(Routes.DETAIL, nav),
                onPlay = GoRouteFunction(Routes.PLAYER, nav),
                onNavigate = { nav.navigate(it) },
            )
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(
                onBack = if (nav.previousBackStackEntry != null) ({ nav.popBackStack() }) else null,
                onProfiles = { nav.navigate(Routes.PROFILES) { launchSingleTop = true } },
            )
        }
        composable(Routes.MOVIES) { LibraryScreen(Kind.Movie, GoRouteFunction(Routes.DETAIL, nav)) { nav.popBackStack() } }
        composable(Routes.SERIES) { LibraryScreen(Kind.Series, GoRouteFunction(Routes.DETAIL, nav)) { nav.popBackStack() } }
        composable(Routes.SEARCH) { SearchScreen({ nav.popBackStack() }, GoRouteFunction(Routes.DETAIL, nav)) }
        composable(Routes.DETAIL) { e ->
            DetailScreen(e.arguments?.getString("id").orEmpty(), { nav.popBackStack() },
                GoRouteFunction(Routes.PLAYER, nav), GoRouteFunction(Routes.DETAIL, nav))
        }
        composable(Routes.PLAYER) { e ->
            // Starting a video pauses a playing audiobook.
            LaunchedEffect(Unit) {
                app.books.pause()
            }
            PlayerScreen(e.arguments?.getString("id").orEmpty(), onClose = { nav.popBackStack() })
        }
        composable(Routes.BOOKS) {
            BooksScreen(
                onOpen = GoRouteFunction(Routes.BOOK, nav),
                onList = { f, t -> nav.navigate("books/list?f=${Uri.encode(f)}&t=${Uri.encode(t)}") },
                onNowPlaying = { nav.navigate(Routes.NOW_PLAYING) { launchSingleTop = true } },
            )
        }
        composable(Routes.BOOK_LIST) { e ->
            BookListScreen(
                e.arguments?.getString("f").orEmpty(), e.arguments?.getString("t").orEmpty(),
                onBack = { nav.popBackStack() }, onOpen = GoRouteFunction(Routes.BOOK, nav),
            )
        }
        composable(Routes.BOOK) { e ->
            BookDetailScreen(
                e.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() },
                onPlay = { nav.navigate(Routes.NOW_PLAYING) { launchSingleTop = true } },
                onList = { f, t -> nav.navigate("books/list?f=${Uri.encode(f)}&t=${Uri.encode(t)}") },
            )
        }
        composable(Routes.NOW_PLAYING) { NowPlayingScreen(onClose = { nav.popBackStack() }) }
        composable(Routes.PROFILES) {
            ProfileScreen(
                onDone = { if (!nav.popBackStack(Routes.HOME, false)) nav.navigate(Routes.HOME) },
                onSettings = { nav.navigate(Routes.SETTINGS) { launchSingleTop = true } },
            )
        }
        composable(Routes.REQUESTS) {
            RequestsScreen(
                onSettings = { nav.navigate(Routes.SETTINGS) { launchSingleTop = true } },
                onOpen = { go(Routes.REQUEST, nav, RequestTargets.put(it).toString()) },
                onBook = { nav.navigate(Routes.BOOKS) },
            )
        }
        composable(Routes.REQUEST) {
            RequestDetailScreen(
                RequestTargets.get(it.arguments?.getString("id")?.toIntOrNull() ?: 0),
                onBack = { nav.popBackStack() },
                onOpen = { t -> go(Routes.REQUEST, nav, RequestTargets.put(t).toString()) },
                onLibrary = GoRouteFunction(Routes.DETAIL, nav),
            )
        }
        composable(Routes.DOWNLOADS) {
            DownloadsScreen(onSettings = { nav.navigate(Routes.SETTINGS) { launchSingleTop = true } })
        }
    } }

    LaunchedEffect(hasServer, needProfile) {
        val home = runCatching { nav.getBackStackEntry(Routes.HOME) }.isSuccess
        when {
            !hasServer -> if (home || nav.currentDestination?.route != Routes.SETTINGS)
                nav.navigate(Routes.SETTINGS) { popUpTo(nav.graph.id) { inclusive = true } }
            !home -> nav.navigate(Routes.HOME) { popUpTo(nav.graph.id) { inclusive = true } }
        }
        if (hasServer && needProfile) nav.navigate(Routes.PROFILES) { launchSingleTop = true }
    }
    // Collected on the app's main scope: a command's navigation runs on the main thread even after a fetch.
    DisposableEffect(nav) {
        val job = app.scope.launch { app.castRequests.collect(CastCommandCollector(app, ctx, this, nav)) }
        onDispose { job.cancel() }
    }
}

/** Opens [route] with its {id} argument set to [arg], e.g. detail/{id} with "m12". */
internal fun go(route: String, nav: NavHostController, arg: String) = nav.navigate(route.replace("{id}", arg))
