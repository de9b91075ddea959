/*
 * While the link state's vcNode flag is true, copies LinkHub's load text into the given state
 * every two seconds.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixvirel.calredor.link.LinkHub
import com.ixvirel.calredor.link.LinkState
import kotlinx.coroutines.delay

suspend fun pollVcNode(ls: State<LinkState>, load: MutableState<String>) {
        // The flag is checked only after each wait, so polling stops up to two seconds after it
        // turns false.
        while (ls.value.vcNode) {
            load.value = LinkHub.loadText()
            delay(2000)
        }
    }
