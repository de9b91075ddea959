/*
 * Draws fireworks from one Animatable that runs linearly from 0 to 1 over the whole show. Each
 * burst maps that shared value to its own 0..1 progress, offset by its index. Bursts start
 * STAGGER_MS apart and each lasts BURST_MS. onDone runs when the animation completes, and a new
 * bursts value restarts the show from zero.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private const val BURST_MS = 1200   // 一朵烟花从炸开到散尽
private const val STAGGER_MS = 250  // 相邻两朵的间隔

/** 烟花彩蛋：[bursts] 朵依次炸开，全部散尽后调 [onDone]。朵数变了（又点了图标）就按新朵数从头放。 */
@Composable
fun Fireworks(bursts: Int, onDone: () -> Unit) {
    val t = remember { Animatable(0f) }
    // The effect calls the latest onDone even though it was started with an older lambda.
    val done by rememberUpdatedState(onDone)
    // With 3 bursts this is 1200 + 250·2 = 1700 ms, so the last burst starts at 500 ms and ends
    // exactly at the end.
    val total = BURST_MS + STAGGER_MS * (bursts - 1)
    LaunchedEffect(bursts) {
        t.snapTo(0f)
        t.animateTo(1f, tween(total, easing = LinearEasing))
        done()
    }
    val colors = listOf(Color(0xFFFF5252), Color(0xFFFFD740), Color(0xFF69F0AE), Color(0xFF40C4FF), Color(0xFFE040FB))
    Canvas(Modifier.fillMaxSize()) {
        for (i in 0 until bursts) {
            // With 3 bursts at t = 0.5 (850 ms), burst 0 is at 0.71, burst 1 at 0.5 and burst 2 at
            // 0.29.
            val p = (t.value * total - i * STAGGER_MS) / BURST_MS
            if (p <= 0f || p >= 1f) continue
            // 每朵的位置由序号定，重组时不跳
            val rnd = Random(i * 7919 + 1)
            // The centre lies in the middle 60% of the width and from 10% to 45% of the height.
            val c = Offset(size.width * (0.2f + 0.6f * rnd.nextFloat()), size.height * (0.1f + 0.35f * rnd.nextFloat()))
            val r = size.minDimension * 0.22f * p
            repeat(12) { k ->
                val a = (2 * PI * k / 12).toFloat()
                // Twelve dots 30° apart on a ring that grows to 22% of the shorter side; they fade
                // out and shrink to half size as p nears 1.
                drawCircle(colors[(i + k) % colors.size].copy(alpha = 1f - p), 4.dp.toPx() * (1f - p / 2),
                    c + Offset(cos(a) * r, sin(a) * r))
            }
        }
    }
}
