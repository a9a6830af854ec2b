/*
 * Lists the sources a Score can name as its origin.
 */
package app.cydavia.data

enum class ScoreSource { Imdb, RottenTomatoes, Tmdb, Metacritic, TvMaze, Rating }
