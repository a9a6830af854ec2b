/*
 * Orders progress entries by their updated value from largest to smallest, comparing b before a.
 */
package app.cydavia.ui

import app.cydavia.data.Progress

internal class ProgressUpdatedDescending : Comparator<Progress> {
    override fun compare(a: Progress, b: Progress) = compareValues(b.updated, a.updated)
}
