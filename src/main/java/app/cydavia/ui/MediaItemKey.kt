/*
 * Turns an index into the key of the Media at that position; out-of-range indexes throw.
 */
package app.cydavia.ui

import app.cydavia.data.Media

private class MediaItemKey(
  private val key: (Media) -> Any?,
  private val items: List<Media>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
