/*
 * Sorts pairs by their second value, largest first.
 */
package app.cydavia.ui

import app.cydavia.data.Media

class DescendingBySecond : Comparator<Pair<Media, Comparable<*>?>> {
    /**
     * The swapped arguments reverse the order, so null seconds sort last; null pairs throw.
     */
    override fun compare(o1: Pair<Media, Comparable<*>?>?, o2: Pair<Media, Comparable<*>?>?): Int = compareValues(o2!!.second, o1!!.second)
}
