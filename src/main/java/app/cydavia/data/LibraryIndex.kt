/*
 * Builds hash maps of requests once in the constructor, so that find can then look up a title by
 * id.
 */
package app.cydavia.data

/**
 * „Schon angefragt?"-Abgleich: Requests nach tmdbId (Filme) bzw. tmdbId/tvdbId (Serien) indiziert.
 */
class LibraryIndex(movies: List<RequestItem>, series: List<RequestItem>) {
    private val movie = HashMap<Int, RequestItem>()
    private val seriesTmdb = HashMap<Int, RequestItem>()
    private val seriesTvdb = HashMap<Int, RequestItem>()

    init {
        // Only positive ids are stored, so the -1 that find uses for a missing id never matches
        // anything.
        for (r in movies) if (r.tmdbId > 0) movie[r.tmdbId] = r   // last occurrence wins
        for (r in series) {
            if (r.tmdbId > 0) seriesTmdb[r.tmdbId] = r
            // A series with both ids goes into both maps; find tries tmdb first and uses tvdb only
            // on a miss.
            if (r.tvdbId > 0) seriesTvdb[r.tvdbId] = r
        }
    }

    /** Findet den Request zu Titel (tmdb bevorzugt, Serie zusätzlich über tvdb). */
    fun find(kind: ArrKind, tmdbId: Int, tvdbId: Int = 0): RequestItem? =
        if (kind == ArrKind.Movie) movie[if (tmdbId > 0) tmdbId else -1]
        else seriesTmdb[if (tmdbId > 0) tmdbId else -1] ?: seriesTvdb[if (tvdbId > 0) tvdbId else -1]

    companion object {
        /**
         * A shared index with no entries, whose find always returns null.
         */
        val empty = LibraryIndex(emptyList(), emptyList())
    }
}
