package app.cydavia.data

/** Item kinds. */
enum class Kind { Movie, Series, Episode }
