/*
 * Holds the data for one tile, where image, subtitle and progress may be null.
 */
package app.cydavia.ui

private data class Tile(
    val key: String,
    val image: String?,
    val title: String,
    val subtitle: String?,
    val progress: Float?,
)
