/*
 * A three-value choice between all media, only movies or only series.
 */
package app.cydavia.ui

private enum class Filter { All, Movies, Series }
