/*
 * Watched-state filter choices for the library, each with its German display label.
 */
package app.cydavia.ui

enum class LibSeen(val label: String) { All("Alle"), Unseen("Ungesehen"), Started("Angefangen"), Seen("Gesehen") }
