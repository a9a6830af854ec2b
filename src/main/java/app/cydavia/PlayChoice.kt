/*
 * Holds one playback selection of audio, subtitle and start position, all optional by default.
 */
package app.cydavia

data class PlayChoice(
    val audio: Int? = null,
    val audioLang: String = "",
    val subId: String? = null,
    val subLang: String = "",
    val subLabel: String = "",
    val fromStart: Boolean = false,
    val startMs: Long? = null,
)
