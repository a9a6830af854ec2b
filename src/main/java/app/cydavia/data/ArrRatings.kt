/*
 * Holds optional per-source ratings and turns them into either one best number or a list of
 * display scores. Any value that is null, zero or negative counts as absent.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable
import java.util.Locale
import kotlin.math.roundToInt

@Serializable
data class ArrRatings(
    val imdb: ArrRatingValue? = null,
    val tmdb: ArrRatingValue? = null,
    val metacritic: ArrRatingValue? = null,
    val rottenTomatoes: ArrRatingValue? = null,
    val value: Double? = null, // fallback top-level rating value
) {
    /** Best single positive rating (IMDb > TMDb > fallback). */
    val best: Double? get() {
        // The elvis chain stops at the first positive value, so imdb 0.0 with tmdb 7.2 gives 7.2.
        return imdb?.value?.takeIf { it > 0 }
            ?: tmdb?.value?.takeIf { it > 0 }
            ?: value?.takeIf { it > 0 }
    }

    /** All available scores. Includes the fallback rating only if nothing else is present. */
    fun scores(): List<Score> {
        // Entries are appended in a fixed order: IMDb, Rotten Tomatoes, TMDb, Metacritic.
        val list = mutableListOf<Score>()
        imdb?.value?.takeIf { it > 0 }?.let {
            // Locale.GERMAN uses a comma as the decimal separator, so 6.84 renders as "6,8".
            list.add(Score(ScoreSource.Imdb, "%.1f".format(Locale.GERMAN, it)))
        }
        rottenTomatoes?.value?.takeIf { it > 0 }?.let {
            list.add(Score(ScoreSource.RottenTomatoes, "${it.roundToInt()}%"))
        }
        tmdb?.value?.takeIf { it > 0 }?.let {
            // TMDb values are scaled by ten into a percentage, so 7.46 becomes 75%.
            list.add(Score(ScoreSource.Tmdb, "${(it * 10).roundToInt()}%"))
        }
        metacritic?.value?.takeIf { it > 0 }?.let {
            list.add(Score(ScoreSource.Metacritic, "${it.roundToInt()}"))
        }
        if (list.isEmpty()) {
            value?.takeIf { it > 0 }?.let {
                list.add(Score(ScoreSource.Rating, "%.1f".format(Locale.GERMAN, it)))
            }
        }
        return list
    }
}
