/*
 * Reads the item at each lazy-list index, then returns null as its content type.
 */
package com.ixvirel.calredor.ui2

private class ManualPageItemContentType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
