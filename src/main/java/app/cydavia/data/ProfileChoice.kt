/*
 * Serializable pairing of a profile string with optional ProfileInfo; both fields have defaults.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileChoice(val profile: String = "", val user: ProfileInfo? = null)
