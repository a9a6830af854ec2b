/*
 * Route pattern strings for navigation, where braced segments such as {id}, {f} and {t} name the
 * arguments a destination takes, and the two library routes share one prefix.
 */
package app.cydavia.ui

object Routes {
    const val BOOK = "book/{id}"
    const val BOOKS = "books"
    const val BOOK_LIST = "books/list?f={f}&t={t}"
    const val DETAIL = "detail/{id}"
    const val DOWNLOADS = "downloads"
    const val HOME = "home"
    const val MOVIES = "library/movie"
    const val NOW_PLAYING = "nowplaying"
    const val PLAYER = "player/{id}"
    const val PROFILES = "profiles"
    const val REQUEST = "request/{id}"
    const val REQUESTS = "requests"
    const val SEARCH = "search"
    const val SERIES = "library/series"
    const val SETTINGS = "settings"
}
