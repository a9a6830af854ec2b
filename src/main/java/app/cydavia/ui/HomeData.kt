/*
 * Bundles two separate Media lists, movies and series, into one immutable value visible only in
 * this file.
 */
package app.cydavia.ui

import app.cydavia.data.Media

private data class HomeData(val movies: List<Media>, val series: List<Media>)
