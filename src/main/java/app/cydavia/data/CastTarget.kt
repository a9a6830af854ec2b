/*
 * Serializable value pairing an id and a name, both defaulting to empty.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class CastTarget(val id: String = "", val name: String = "")
