/*
 * Tile key function that returns null for every tile it is given.
 */
package app.cydavia.ui

internal object TileItemNoKey : (Tile) -> Nothing? {
  override fun invoke(p1: Tile): Nothing? = null
}
