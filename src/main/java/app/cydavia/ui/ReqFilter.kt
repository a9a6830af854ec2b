/*
 * Request list filters, each with its German display label.
 */
package app.cydavia.ui

enum class ReqFilter(val label: String) {
    All("Alles"),
    Movies("Filme"),
    Series("Serien"),
    Books("Hörbücher");
}
