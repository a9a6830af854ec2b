package app.cydavia.data

import kotlinx.serialization.Serializable

/** Profilstatus: ob eine Auswahl nötig ist, aktuelles Profil, Gerät und alle verfügbaren Profile. */
@Serializable data class ProfilesResponse(
    val required: Boolean = false,
    val current: ProfileInfo? = null,
    val shared: Boolean = true,
    val device: DeviceInfo? = null,
    val profiles: List<ProfileInfo> = emptyList(),
)
