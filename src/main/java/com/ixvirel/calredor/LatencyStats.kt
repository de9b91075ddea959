/*
 * Accumulates latency samples separately for foreground and background phases, summing latency and
 * RTF and turning cumulative drop and underrun counters into per-sample increments charged to the
 * sample's phase. Positive drop increments are also timestamped in a deque so recentDrops can sum
 * those inside the window. Every public method locks the instance. The counter baselines carry
 * across calls until reset.
 */
package com.ixvirel.calredor

import kotlin.collections.ArrayDeque

/**
 * 前台/后台分开的累计统计 + 近窗丢弃量。
 *
 * 丢弃/欠发 传入的是累计值,按上次值求差得增量。
 */
class LatencyStats {
    /**
     * n counts only samples with rtf >= 0 and divides the lat and rtf sums in phase; drops and
     * under grow for every sample.
     */
    private class Acc {
        var n = 0
        var lat = 0L
        var rtf = 0.0
        var drops = 0L
        var under = 0L
    }

    private var fg = Acc()
    private var bg = Acc()
    /**
     * -1 means no baseline yet, so the first known cumulative value only sets the baseline and
     * adds nothing.
     */
    private var lastDrop = -1L
    private var lastUnder = -1L
    /** 近 RECENT_WINDOW_MS 内的丢弃记录:[时刻, 丢弃增量] */
    private val recent = ArrayDeque<LongArray>()

    /** 清空全部累计 */
    @Synchronized
    fun reset() {
        fg = Acc()
        bg = Acc()
        lastDrop = -1L
        lastUnder = -1L
        recent.clear()
    }

    @Synchronized
    fun add(tMs: Long, foreground: Boolean, latencyMs: Long, rtf: Float, dropCum: Long, underCum: Long) {
        val acc = if (foreground) fg else bg
        // For example, with lastDrop 10, dropCum 14 adds 4, and a later dropCum 3 (counter went
        // back) adds 3.
        val dDrop = delta(dropCum, lastDrop)
        val dUnder = delta(underCum, lastUnder)
        // A negative value keeps the old baseline, so the next valid value is diffed against it.
        if (dropCum >= 0) {
            lastDrop = dropCum
        }
        if (underCum >= 0) {
            lastUnder = underCum
        }
        acc.drops += dDrop
        acc.under += dUnder
        if (dDrop > 0) {
            recent.addLast(longArrayOf(tMs, dDrop))
        }
        // 只清超出窗口的旧记录(时间单调)
        while (recent.isNotEmpty() && tMs - recent.first()[0] > LatencyRules.RECENT_WINDOW_MS) {
            recent.removeFirst()
        }
        if (rtf >= 0) { // rtf < 0 的样本不计入平均
            acc.n++
            acc.lat += latencyMs
            acc.rtf += rtf
        }
    }

    /** 近窗内累计的丢弃量;读时顺便清掉过期记录 */
    @Synchronized
    fun recentDrops(tMs: Long): Long {
        // The comparison is strict: at tMs 50000 an entry from 20000 is kept and one from 19999 is
        // dropped.
        while (recent.isNotEmpty() && tMs - recent.first()[0] > LatencyRules.RECENT_WINDOW_MS) {
            recent.removeFirst()
        }
        var sum = 0L
        for (arr in recent) {
            sum += arr[1]
        }
        return sum
    }

    /** 该阶段快照(前台或后台);无样本返回 null */
    fun phase(foreground: Boolean): PhaseStats? {
        return synchronized(this) {
            val acc = if (foreground) fg else bg
            if (acc.n == 0) {
                null
            } else {
                // Latency uses integer division, so 2501 ms over 2 samples gives 1250.
                PhaseStats(
                    acc.n,
                    acc.lat / acc.n,
                    (acc.rtf / acc.n).toFloat(),
                    acc.drops,
                    acc.under,
                )
            }
        }
    }

    /** 累计值求差;任一未知(-1)时无增量,计数回退(cur<last)时把 cur 当增量 */
    private fun delta(cur: Long, last: Long): Long = when {
        cur < 0 -> 0L
        last < 0 -> 0L
        cur >= last -> cur - last
        else -> cur
    }
}
