/*
 * Serializable record of one audio track; every field has a default, so decoding succeeds when
 * fields are missing.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable data class ProbeAudio(
    val index: Int = 0, val codec: String = "", val channels: Int = 0,
    val language: String = "", val languageName: String = "", val title: String = "",
    val default: Boolean = false,
)
