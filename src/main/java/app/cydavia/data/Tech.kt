/*
 * Plain value holder whose sizeBytes defaults to 0 when not given.
 */
package app.cydavia.data

data class Tech(val video: String, val audio: String, val subtitles: String, val sizeBytes: Long = 0)
