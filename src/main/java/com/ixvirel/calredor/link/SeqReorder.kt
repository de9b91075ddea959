/*
 * Holds items in a sorted map by sequence number and hands them out in ascending order. push
 * updates counters, rebases on stale or far-jumping numbers, stores the item, then drain releases
 * the run starting at expected. When waiting looks hopeless, drain counts the missing numbers as
 * lost and skips ahead.
 */
package com.ixvirel.calredor.link

import java.util.TreeMap

/**
 * 按序列号把离序的报文重排回发送顺序。
 *
 * 本类把窗口内离序的包暂存，**序列连续**到了再顺序放行；只有等太久
 * （gapWait 个包没等到，或暂存超过 maxHold）才放弃中间缺的（按"丢"记）。
 */
class SeqReorder<T>(private val gapWait: Int = 3, private val maxHold: Int = 64) {
    private var expected = 0
    private var init = false
    private var maxSeen = 0
    private val held = TreeMap<Int, T>()

    var received = 0L; private set      // 收到的包数
    var lost = 0L; private set          // 永久判丢的个数
    var late = 0L; private set          // 窗口过后才到的陈旧包（已放弃该序号）
    var reordered = 0L; private set     // 乱序到达的包数
    var resyncs = 0L; private set       // 序号大跳重设基线的次数

    /**
     * Counters survive; clearing init makes the next push adopt its seq as the new baseline.
     */
    fun reset() {
        held.clear()
        init = false
    }

    /**
     * 推入一个 seq；顺序到达/缺口放弃时，按序调 [out]（交付 item）与 [onGap]（缺口条数 + 缺口后的首个 item）。
     */
    fun push(seq: Int, item: T, out: (T) -> Unit, onGap: (missed: Int, item: T) -> Unit = { _, _ -> }) {
        received++
        if (!init) { expected = seq; maxSeen = seq; init = true }
        // 早于当前基线：落后不超过 1000 视为陈旧包丢弃，否则视为序号重起，重设基线
        if (seq < expected) {
            // Example: with expected 5000, seq 10 lags by 4990, so the baseline is reset instead
            // of counting it late.
            if (expected - seq > 1000) { resyncs++; held.clear(); expected = seq; maxSeen = seq } else { late++; return }
        }
        // 比基线高出 >1000：同样重设基线到这个新序号
        if (seq > expected + 1000) {
            resyncs++
            held.clear()
            expected = seq
            maxSeen = seq
        }
        if (seq < maxSeen) reordered++ else maxSeen = seq
        held[seq] = item
        drain(out, onGap)
    }

    private fun drain(out: (T) -> Unit, onGap: (Int, T) -> Unit) {
        while (held.isNotEmpty()) {
            val first = held.firstKey()
            if (first == expected) { out(held.remove(first)!!); expected++; continue }
            // 缺口不大且没积压 → 再等等可能补到位的缺失包
            if (held.lastKey() < expected + gapWait && held.size <= maxHold) break
            // 否则放弃中间缺的，把基线推进到 first（该包在下一轮交付）
            val missed = first - expected
            lost += missed
            onGap(missed, held[first]!!)
            expected = first
        }
    }
}
