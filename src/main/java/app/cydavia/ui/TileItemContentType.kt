/*
 * Turns a list index into its tile's content type using the supplied function.
 */
package app.cydavia.ui

private class TileItemContentType(
  private val contentType: (Tile) -> Any?,
  private val items: List<Tile>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
