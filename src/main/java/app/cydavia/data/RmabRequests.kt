/*
 * Wraps request records under a "requests" key, decoding to an empty list when that key is absent.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RmabRequests(val requests: List<RmabRequest> = emptyList())
