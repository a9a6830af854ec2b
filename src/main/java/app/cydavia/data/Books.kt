/*
 * Formats book data as German display text: a request-state label, a rounded-down length and a
 * playback clock.
 */
package app.cydavia.data

/**
 * RMAB's state names, translated to German. A state that is not in this table is returned
 * as it is.
 */
fun rmabStatusLabel(s: String?): String = when (s?.lowercase()) {
    "searching" -> "Wird gesucht"
    "awaiting_import", "processing" -> "Wird eingeordnet"
    "awaiting_search", "awaiting_approval", "pending" -> "Angefragt"
    "downloading" -> "Lädt herunter"
    "available", "downloaded", "completed" -> "Verfügbar"
    "denied", "rejected" -> "Abgelehnt"
    "failed", "error", "warn" -> "Fehlgeschlagen"
    "cancelled" -> "Abgebrochen"
    "" -> ""
    // Null and empty both give an empty label; matching ignores case, but an unknown state is
    // returned in its original case.
    null -> ""
    else -> s
}

/** Length of a book in hours and minutes, at least one minute. */
fun bookLength(seconds: Double): String {
    // Truncates to whole minutes: 3725 s gives 62, shown as "1 Std. 2 Min."; under 60 s gives 0,
    // shown as "1 Min.".
    val minutes = (seconds / 60).toInt()
    return if (minutes >= 60) "${minutes / 60} Std. ${minutes % 60} Min." else "${minutes.coerceAtLeast(1)} Min."
}

/** Position as h:mm:ss, or m:ss below one hour. */
fun clock(seconds: Double): String {
    // Fractions are dropped and negatives become 0: 3725.9 gives "1:02:05", and -5.0 gives "0:00".
    val s = seconds.toLong().coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
