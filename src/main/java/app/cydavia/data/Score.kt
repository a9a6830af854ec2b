/*
 * Pairs a score's display text with the source it came from.
 */
package app.cydavia.data

data class Score(val source: ScoreSource, val text: String)
