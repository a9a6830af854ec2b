/*
 * Tie-breaks a base order so that the higher-rated media comes first.
 */
package app.cydavia.ui

import app.cydavia.data.Media

// Départage par note décroissante (note absente = 0).
class ThenByRatingDescending(
    private val base: Comparator<Pair<*, *>?>,
) : Comparator<Pair<*, *>?> {
    override fun compare(a: Pair<*, *>?, b: Pair<*, *>?): Int {
        val byKey = base.compare(a, b)
        if (byKey != 0) return byKey
        // Ratings 8.1 and null compare as 8.1 against 0.0, so the 8.1 item leads; a first value
        // that is not Media throws.
        return compareValues((b!!.first as Media).rating ?: 0.0, (a!!.first as Media).rating ?: 0.0)
    }
}
