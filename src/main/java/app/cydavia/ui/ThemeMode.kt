/*
 * Lists the three theme choices, each paired with a German label.
 */
package app.cydavia.ui

enum class ThemeMode(val label: String) { System("System"), Dark("Dunkel"), Light("Hell") }
