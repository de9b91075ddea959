/*
 * Builds each lazy-list key by passing the index and its item to the supplied key lambda.
 */
package com.ixvirel.calredor.ui2

private class ManualPageItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
