/*
 * Serializable record pairing a device id with its name.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class DeviceInfo(
    val id: String = "",
    val name: String = "",
)
