/*
 * Holds a name and role, a nullable photo, and a guest flag defaulting to false.
 */
package app.cydavia.data

data class CastMember(
    val name: String,
    val role: String,
    val photo: String?,
    val guest: Boolean = false
)
