/*
 * Looks up the Media at an index and returns its content type from the supplied function.
 */
package app.cydavia.ui

import app.cydavia.data.Media

private class MediaItemContentType(
  private val contentType: (Media) -> Any?,
  private val items: List<Media>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
