/*
 * Turns a list index into its tile's key; the index must be in range.
 */
package app.cydavia.ui

private class TileItemKey(
  private val key: (Tile) -> Any?,
  private val items: List<Tile>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
