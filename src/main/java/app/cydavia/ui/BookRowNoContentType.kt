/*
 * Maps every row item to a null content type, so all items share one.
 */
package app.cydavia.ui

// Default content type for the row items: none.
private object BookRowNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
