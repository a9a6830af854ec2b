/*
 * Same ordering as ProgressUpdatedDescending: largest updated value first, through swapped
 * arguments.
 */
package app.cydavia.ui

import app.cydavia.data.Progress

internal class ProgressUpdatedDescendingCopy : Comparator<Progress> { override fun compare(a: Progress, b: Progress) = compareValues(b.updated, a.updated) }
