/*
 * A function object that ignores its argument and always returns null.
 */
package app.cydavia.ui

private object PosterRowNullKey : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }
