/*
 * Assigns new values to Compose MutableState holders through one private setter per value type;
 * each call replaces the whole value, so readers of that state see the change on their next
 * recomposition.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.data.LibraryIndex
import app.cydavia.data.RequestItem
import app.cydavia.data.RmabBook

// State-setter helpers used by the request screens, rows and dialogs.

private fun setRequestItems(v: MutableState<List<RequestItem>>, x: List<RequestItem>) { v.value = x }
/**
 * Same body as setRequestItems: the list passed in replaces the previous list of that state.
 */
private fun setSecondRequestItems(v: MutableState<List<RequestItem>>, x: List<RequestItem>) { v.value = x }
private fun setBooks(v: MutableState<List<RmabBook>>, x: List<RmabBook>) { v.value = x }
private fun setQuery(v: MutableState<String>, x: String) { v.value = x }
private fun setSelectedBook(v: MutableState<RmabBook?>, x: RmabBook?) { v.value = x }
private fun setTargets(v: MutableState<List<ReqTarget>>, x: List<ReqTarget>) { v.value = x }
private fun setRequestNote(v: MutableState<String>, x: String) { v.value = x }
/**
 * Passing null stores null, so the state then holds no item.
 */
private fun setDetailItem(v: MutableState<RequestItem?>, x: RequestItem?) { v.value = x }
private fun setDetailNote(v: MutableState<String>, x: String) { v.value = x }
private fun setDetailIndex(v: MutableState<LibraryIndex?>, x: LibraryIndex?) { v.value = x }
private fun setDetailTitle(v: MutableState<String>, x: String) { v.value = x }
private fun setDetailFilter(v: MutableState<String>, x: String) { v.value = x }
