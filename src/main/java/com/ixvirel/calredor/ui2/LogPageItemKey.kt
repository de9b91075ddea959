/*
 * Turns a list index into a key by applying key to items[term].
 */
package com.ixvirel.calredor.ui2

class LogPageItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(term: Int): Any =
        key(items[term])
}
