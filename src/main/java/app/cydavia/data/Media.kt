/*
 * Holds films, series and episodes as one data class, where fields that do not apply to a kind
 * keep their defaults. The key property joins a one-letter kind prefix to the id, and parseKey
 * splits such a key back, so keyOf and parseKey round-trip.
 */
package app.cydavia.data

/**
 * Film, Serie oder Folge als gemeinsames App-Modell in einer einzigen Data-Class.
 */
data class Media(
    val kind: Kind,
    val id: Int,
    val title: String,
    val year: Int = 0,
    val overview: String = "",
    val genres: List<String> = emptyList(),
    val rating: Double? = null,
    val scores: List<Score> = emptyList(),
    val tech: Tech? = null,
    val certification: String? = null,
    val runtimeMin: Int = 0,
    val poster: String? = null,
    val backdrop: String? = null,
    val logo: String? = null,
    val added: String = "",
    val playable: Boolean = false,
    val seasonNumbers: List<Int> = emptyList(),
    val episodeFiles: Int = 0,
    val date: String = "",
    val trailer: String? = null,
    val studio: String? = null,
    val network: String? = null,
    val status: String? = null,
    val still: String? = null,
    val seriesId: Int = 0,
    val seriesTitle: String = "",
    val season: Int = 0,
    val episode: Int = 0,
) {
    /** Stabiler Schlüssel aus Typ und ID (`"m1234"`, `"s42"`, `"e9001"`). */
    val key: String get() = keyOf(kind, id)

    /** Folgen-Label wie `S2:F5`. */
    val episodeLabel: String get() = "S$season:F$episode"

    companion object {
        /**
         * The when is exhaustive over Kind, so a new kind will not compile until it gets a prefix
         * here; Series with id 42 gives "s42".
         */
        fun keyOf(kind: Kind, id: Int): String = when (kind) {
            Kind.Movie -> "m$id"
            Kind.Series -> "s$id"
            Kind.Episode -> "e$id"
        }

        /** Umkehrung von [keyOf]; null bei ungültigem Schlüssel. */
        fun parseKey(key: String): Pair<Kind, Int>? {
            // Only the first character is dropped before parsing, so "" or "m" gives null, while
            // "m-5" yields -5 because toIntOrNull accepts a sign.
            val id = key.drop(1).toIntOrNull() ?: return null
            // An unknown prefix such as "x12" parses its id but still returns null.
            return when (key.firstOrNull()) {
                'm' -> Kind.Movie to id
                's' -> Kind.Series to id
                'e' -> Kind.Episode to id
                else -> null
            }
        }
    }
}
