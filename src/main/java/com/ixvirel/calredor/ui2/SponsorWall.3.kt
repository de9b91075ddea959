package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text

private fun readIndex(state: MutableState<Int>) = state.value

private fun writeIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun writeIndexAndReturn(value: Int, state: MutableState<Int>) = writeIndex(state, value)

@Composable
private fun head(color: androidx.compose.ui.graphics.Color, text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 2.dp),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = color,
    )
}

/**
 * 弹幕墙：赞助者按序号轮流分到最多 3 条弹道，空弹道不显示。
 */
@Composable
private fun Danmaku(sponsors: List<Sponsor>) {
    // Sponsor i goes to lane i % 3, so five sponsors give lanes [0,3], [1,4], [2]; with fewer than
    // three sponsors the empty lanes are dropped.
    val lanes = List(3) { lane -> sponsors.filterIndexed { i, _ -> i % 3 == lane } }
        .filter { it.isNotEmpty() }
    var fast by remember { mutableStateOf(false) }
    // Keyed by position after empty lanes are dropped, not by the original lane number.
    val counts = remember { mutableStateMapOf<Int, Int>() }
    // True as soon as any lane reports a positive count.
    val anyLeft = (counts.values.sum() > 0)
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Later lanes use a larger value (26, 35, 44) and shift right by 0, 28 and 56 dp.
        lanes.forEachIndexed { idx, list ->
            DanmakuLane(
                list, 26f + idx * 9f, (idx * 28).dp,
                fast, { fast = it },
                anyLeft, { counts[idx] = it },
            )
        }
    }
}
