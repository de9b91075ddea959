package com.ixvirel.calredor.ui2

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.ixvirel.calredor.L

// Collapses the tapped entry when it is open, expands it otherwise.
internal class LogPageTapHandler(
    private val isOpen: Boolean,
    private val entry: L.Entry,
    private val expanded: MutableState<Set<Long>>,
) : (Offset) -> Unit {
    /**
     * The tap offset is ignored; any tap on the row toggles the entry.
     */
    override fun invoke(offset: Offset) {
                // isOpen is fixed when built, so the handler must be rebuilt once the entry opens
                // or closes.
                expanded.value = if (isOpen) expanded.value - entry.seq else expanded.value + entry.seq
    }
}
