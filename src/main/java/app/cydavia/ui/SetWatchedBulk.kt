/*
 * Passes the config, items and flag straight to the progress repository, catching and dropping any
 * thrown exception so callers never see a failure.
 */
package app.cydavia.ui

import app.cydavia.AppContainer
import app.cydavia.data.Media
import app.cydavia.data.ServerConfig

// Bascule vu/non-vu en masse sur une liste d'items.
//
// Net-silencieux : un échec du bulk est ignoré.
suspend fun setWatchedBulk(c: AppContainer, cfg: ServerConfig, items: List<Media>, watched: Boolean) {
    runCatching { c.progressRepo.setWatchedBulk(cfg, items, watched) }
}
