/*
 * Holds the token from a pairing reply, which is empty when the field is absent.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable internal data class PairResponse(val token: String = "")
