/*
 * A closed enum that separates Movie entries from Series entries.
 */
package app.cydavia.data

enum class ArrKind { Movie, Series }
