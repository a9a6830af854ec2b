package app.cydavia.data

import kotlinx.serialization.Serializable

/** Extra facts from the server's metadata route: cast and crew, status, rating and network. */
@Serializable
data class Meta(
    val cast: List<MetaPerson> = emptyList(),
    val directors: List<String> = emptyList(),
    val writers: List<String> = emptyList(),
    val creators: List<String> = emptyList(),
    val status: String? = null,
    val rating: Double? = null,
    val network: String? = null,
)
