/*
 * Holds one cast command: media, position, audio and subtitle choices.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Defaults on every field let decoding accept payloads that omit keys.
 */
@Serializable
data class CastCommand(
    val id: String = "",
    val kind: String = "",
    val key: String = "",
    val title: String = "",
    val pos: Double = 0.0,
    val audio: Int? = null,
    val audioLang: String = "",
    val subId: String? = null,
    val subLang: String = "",
    val profile: String = "",
    val user: ProfileInfo? = null,
    val from: String = ""
)
