package com.ixvirel.calredor.ui2

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * A remark longer than 12 characters after trimming makes the whole lane 50 dp high instead of 33.
 */
private fun twoLine(s: Sponsor) = s.remark.trim().length > 12

/**
 * 弹幕带：赞助者弹幕从右向左滚过，点一下停住或放行，长按时通过 onFast 报告加速。
 */
@Composable
private fun DanmakuLane(
    items: List<Sponsor>,
    speedDp: Float,
    lead: Dp,
    fast: Boolean,
    onFast: (Boolean) -> Unit,
    dim: Boolean,
    onHeld: (Int) -> Unit,
) {
    val d = LocalDensity.current
    val edgePx = with(d) { 12.dp.toPx() }
    val speedPx = with(d) { speedDp.dp.toPx() }
    val lanePx = with(d) { lead.toPx() }

    var laneW by remember { mutableStateOf(0) }
    val bullets = remember { mutableStateListOf<Bullet>() }
    // rememberUpdatedState lets the endless frame loop read the latest fast and onHeld without
    // restarting and clearing the lane.
    val fastNow by rememberUpdatedState(fast)
    val onHeldNow by rememberUpdatedState(onHeld)
    val dimAlpha by animateFloatAsState(if (dim) 0.72f else 0f, label = "dim")
    val bgc = MiuixTheme.colorScheme.surface

    // Restarts whenever items changes, clearing every bullet. Items must be non-empty, since idx %
    // items.size would throw on an empty list.
    LaunchedEffect(items) {
        bullets.clear()
        var prev = 0L
        // The first bullet enters at the lead offset, not at the right edge.
        var spawnRight: Float? = lanePx
        var seq = 0L
        var idx = 0
        var lastCount = 0
        while (true) {
            withFrameNanos { now ->
                var dt = if (prev == 0L) 0f else (now - prev) / 1e9f
                prev = now
                // Converts seconds to pixels moved this frame; a long press makes it five times
                // faster.
                dt *= speedPx * if (fastNow) 5f else 1f

                val nowMs = System.currentTimeMillis()
                bullets.forEach {
                    // A held bullet is released on its own after 5 seconds.
                    if (it.paused && nowMs - it.pauseAt > 5000) it.paused = false
                    if (!it.paused) it.x -= dt
                }
                // Unmeasured bullets (w 0) and paused ones are kept even when x is negative.
                bullets.removeAll { !it.paused && it.w > 0 && it.x + it.w < 0 }

                val held = bullets.count { it.paused }
                // onHeld is called only when the held count changes, not on every frame.
                if (held != lastCount) {
                    lastCount = held
                    onHeldNow(held)
                }

                // 条目少于 4 个时把间距拉开，让它们大致铺满半条带。
                val far = spawnRight
                if (far == null) {
                    val back = bullets.lastOrNull()
                    if (back == null) {
                        spawnRight = laneW.toFloat()
                    } else if (back.w > 0) {
                        val cramped = if (items.size < 4) laneW * 0.5f / items.size else 0f
                        spawnRight = back.x.coerceAtLeast(-1e6f) + back.w +
                            edgePx.coerceAtLeast(cramped)
                    }
                } else {
                    // A pending spawn point scrolls left with the lane until it passes inside
                    // laneW.
                    spawnRight = far - dt
                }

                val x = spawnRight
                // laneW stays 0 until the first layout, so nothing spawns before the lane has a
                // width.
                if (laneW > 0 && x != null && x < laneW) {
                    bullets += Bullet(seq++, items[idx % items.size], x)
                    idx++
                    spawnRight = null
                }
            }
        }
    }

    val twoLines = items.any { twoLine(it) }
    val h = if (twoLines) 50f else 33f

    Box(
        Modifier
            .fillMaxWidth()
            .height(h.dp)
            .clipToBounds()
            .onSizeChanged { laneW = it.width }
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = { onFast(true) },
                    onPress = {
                        tryAwaitRelease()
                        onFast(false)
                    },
                    onTap = { pos ->
                        // 点中就停住、再点放行；优先命中已停住的那条。
                        (
                            bullets.lastOrNull { b -> b.paused && pos.x >= b.x && pos.x <= b.x + b.w }
                                ?: bullets.lastOrNull { b -> pos.x >= b.x && pos.x <= b.x + b.w }
                            )
                            ?.also { b ->
                                b.paused = !b.paused
                                // Set on both pause and release, so the 5-second timer counts from
                                // the latest tap.
                                b.pauseAt = System.currentTimeMillis()
                            }
                    },
                )
            },
    ) {
        bullets.forEach { b ->
            key(b.id) {
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .wrapContentWidth(Alignment.Start, unbounded = true)
                        // 暂停的那条叠在上面。
                        .zIndex(if (b.paused) 1f else 0f)
                        .offset { IntOffset(b.x.toInt(), 0) }
                        .onSizeChanged { b.w = it.width },
                ) { DanmakuChip(b.s, b.paused) }
            }
        }

        // 变暗遮罩：盖住普通弹幕（zIndex 0.5），停住的那条（zIndex 1）留在上面。
        if (dimAlpha > 0f) {
            Box(
                Modifier
                    .matchParentSize()
                    .zIndex(0.5f)
                    .background(bgc.copy(alpha = dimAlpha)),
            )
        }
    }
}
