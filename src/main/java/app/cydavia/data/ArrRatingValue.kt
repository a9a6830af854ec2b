/*
 * Serializable rating value and vote count, each defaulting to zero when missing.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class ArrRatingValue(val value: Double = 0.0, val votes: Int = 0)
