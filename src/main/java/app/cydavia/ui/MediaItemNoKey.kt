/*
 * Media key function that always returns null, ignoring the given Media.
 */
package app.cydavia.ui

import app.cydavia.data.Media

internal object MediaItemNoKey : (Media) -> Nothing? {
  override fun invoke(p1: Media): Nothing? = null
}
