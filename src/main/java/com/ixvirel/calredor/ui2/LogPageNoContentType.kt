package com.ixvirel.calredor.ui2

/**
 * Returns null for every item, so no item gets a distinct content type.
 */
object LogPageNoContentType : (Any) -> Any? {
    override fun invoke(term: Any): Any? =
        null
}
