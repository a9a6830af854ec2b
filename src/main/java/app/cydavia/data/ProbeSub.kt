/*
 * Describes one subtitle track for kotlinx.serialization; any key missing from the input decodes
 * to an empty string or false.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class ProbeSub(
    val id: String = "",
    val codec: String = "",
    val language: String = "",
    val languageName: String = "",
    val title: String = "",
    val forced: Boolean = false,
    val text: Boolean = false,
    val external: Boolean = false
)
