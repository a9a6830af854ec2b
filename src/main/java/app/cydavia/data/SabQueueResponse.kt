/*
 * Top-level wrapper; a missing queue key decodes to an empty SabQueue.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SabQueueResponse(
    val queue: SabQueue = SabQueue(),
)
