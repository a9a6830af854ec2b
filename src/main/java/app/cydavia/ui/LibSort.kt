package app.cydavia.ui

/**
 * Library sorting options. [label] is the German string shown.
 */
enum class LibSort(val label: String) {
    /**
     * Declaration order fixes each option's ordinal and its place in the enum's entries.
     */
    Added("Neu hinzugefügt"),
    Year("Erscheinungsjahr"),
    Title("A–Z"),
    Rating("Bewertung"),
}
