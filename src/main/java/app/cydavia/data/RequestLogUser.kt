/*
 * User name and color nested in each request log entry.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestLogUser(
    val name: String = "",
    val color: String = "",
)
