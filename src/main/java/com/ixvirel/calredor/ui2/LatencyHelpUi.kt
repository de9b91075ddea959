/*
 * Holds the help dialog's visibility flag and the callback to run after it closes.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.runtime.mutableStateOf

/** 延迟帮助弹窗的显示状态与关闭回调。 */
object LatencyHelpUi {
    val show = mutableStateOf(false)
    var onClosed: (() -> Unit)? = null

    /**
     * Each call replaces any callback still pending from an earlier open.
     */
    fun open(after: (() -> Unit)? = null) {
        onClosed = after
        show.value = true
    }
}
