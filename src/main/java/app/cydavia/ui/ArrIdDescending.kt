/*
 * Orders requests by arrId from largest to smallest by swapping the arguments to compareValues.
 */
package app.cydavia.ui

import app.cydavia.data.RequestItem

internal class ArrIdDescending : Comparator<RequestItem> { override fun compare(a: RequestItem, b: RequestItem) = compareValues(b.arrId, a.arrId) }
