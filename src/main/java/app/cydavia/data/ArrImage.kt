/*
 * Serializable image record; both fields have defaults, so missing keys still decode.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class ArrImage(
    val coverType: String = "",
    val remoteUrl: String? = null
)
