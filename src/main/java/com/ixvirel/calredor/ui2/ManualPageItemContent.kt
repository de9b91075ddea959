/*
 * Renders the manual block at a lazy-list index by passing it, the link callback and depth 0 to
 * MdBlock.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ManualPageItemContent(
    private val items: List<Md.Block>,
    private val onLink: (String) -> Unit
) {

    @Composable
    operator fun invoke(item: LazyItemScope, index: Int): Unit = MdBlock(items[index], onLink, 0)
}
