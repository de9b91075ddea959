/*
 * Draws one log entry in a lazy list, with an instance acting as the list's item content lambda.
 * Open or closed state lives in the shared expanded set of entry sequence numbers. Each row reads
 * that set to size its level bar and to limit its message lines. It also passes the set to a
 * LogPageEntryHandler that receives the row's pointer input.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.L
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

// One row of the log list: a level bar, a summary line and the message, expanded on tap.
class LogPageItemContent(
    private val items: List<Any>,
    private val ctx: Context,
    private val expanded: MutableState<Set<Long>>,
    private val summary: Color,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast assumes the item at each index is an L.Entry. Any other element throws
        // ClassCastException here.
        val e = items[index] as L.Entry
        // Expansion is tracked by seq, not by list index, so an entry stays open even if its
        // position in the list shifts.
        val isOpen = e.seq in expanded.value
        // The handler is rebuilt whenever ctx, the entry or its open state changes, so a handler
        // built for an old isOpen value is not reused.
        val handler = remember(ctx, e, isOpen) {
            LogPageEntryHandler(ctx, e, isOpen, expanded)
        }
        // pointerInput is keyed on seq and handler, so a fresh handler restarts the gesture block
        // with the current state.
        Row(
            modifier = Modifier.fillMaxWidth().pointerInput(e.seq, handler).padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.padding(top = 3.dp).width(3.dp).height(if (isOpen) 28.dp else 14.dp).clip(RoundedCornerShape(2.dp)).background(
                    lvColor(e.level),
                ),
            )
            Column(
                modifier = Modifier.padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // substring(6) drops the first six characters of the timestamp. It throws
                // StringIndexOutOfBoundsException if the timestamp is shorter than six characters.
                val prefix = e.time.substring(6) + "  " + e.level + "  " + e.cat + " · " + e.thread
                Text(prefix, color = summary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Errors and warnings take their level colour, and other levels use the theme
                // foreground. Collapsed rows cut the message at three lines with an ellipsis,
                // while open rows show all of it.
                Text(
                    e.msg,
                    color = if (e.level == 'E' || e.level == 'W') {
                        lvColor(e.level)
                    } else {
                        MiuixTheme.colorScheme.onBackground
                    },
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace, lineHeight = 16.sp, overflow = TextOverflow.Ellipsis,
                    maxLines = if (isOpen) Int.MAX_VALUE else 3,
                )
            }
        }
    }
}
