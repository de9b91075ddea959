/*
 * Adapts a per-item contentType function to index-based lookup through items[term].
 */
package com.ixvirel.calredor.ui2

class LogPageItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(term: Int): Any? =
        contentType(items[term])
}
