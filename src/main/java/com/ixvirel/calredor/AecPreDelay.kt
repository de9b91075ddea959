/*
 * Each step call handles one delay reading. Leaving the allowed state resets preMs to 0, and the
 * readings right after any change are skipped. Invalid or well-cancelled readings clear both
 * counters; otherwise a reading either counts toward backing off or toward a median-based
 * increase. changes and lastWhy report the latest adjustment.
 */
package com.ixvirel.calredor

// 依据 AEC 估计的回声延迟与 ERLE 自适应调整预延迟 preMs：
// ERLE 仍低且估计延迟连续 needReads 次稳定地大于 trigDelayMs 时，按中位数减 residualMs 增大 preMs；
// 估计延迟已贴底（≤ lowMs）而 ERLE 仍低时，按 backMs 逐步回退。
class AecPreDelay(
    val maxMs: Int = 300,
    private val trigDelayMs: Int = 100,
    private val trigErleDb: Float = 3f,
    private val needReads: Int = 30,
    private val spreadMs: Int = 30,
    private val residualMs: Int = 20,
    private val lowMs: Int = 4,
    private val backMs: Int = 40,
    private val holdReads: Int = 50,
) {
    var preMs = 0
        private set
    var changes = 0
        private set
    var lastWhy = ""
        private set
    /**
     * Ring buffer of recent delays; reset does not clear it, but setting n to 0 forces a full
     * refill before another median is taken.
     */
    private var hist = IntArray(needReads)
    private var n = 0
    private var low = 0   // 延迟已贴底、ERLE 仍低的连续读数
    private var hold = 0

    fun reset() {
        preMs = 0; n = 0; low = 0; hold = 0; lastWhy = ""
    }

    fun clearCounters() { changes = 0 }

    // erleDb: AEC 的 ERLE；refActive: 参考最近有信号（延迟估计才算数）
    // 返回本读数是否改动了 preMs
    fun step(delayMs: Int, erleDb: Float, refActive: Boolean, allowed: Boolean): Boolean {
        if (!allowed) {
            val changed = preMs != 0
            reset()
            if (changed) { changes++; lastWhy = "已离开外放" }
            return changed
        }
        // During hold, each reading is dropped without being counted.
        if (hold > 0) { hold--; return false }
        if (!refActive || delayMs < 0 || !erleDb.isFinite()) { n = 0; low = 0; return false }
        if (erleDb >= trigErleDb) { n = 0; low = 0; return false }   // AEC 已经能消回声
        // 贴底：估计延迟已不大于 lowMs、ERLE 仍低 → 逐步回退 preMs
        val old = preMs
        if (old > 0 && delayMs <= lowMs) {
            n = 0
            low++
            if (low >= needReads) {
                // For example, 60 ms with backMs=40 goes to 20, then 0.
                preMs = (old - backMs).coerceAtLeast(0)
                low = 0; hold = holdReads; changes++
                lastWhy = "估计延迟 $delayMs ms 已贴底、ERLE ${"%.1f".format(erleDb)} dB 仍低，回退 $old → $preMs ms"
                if (preMs != old) return true
            }
            return false
        }
        low = 0
        if (delayMs <= trigDelayMs) { n = 0; return false }  // 未超过 trigDelayMs：不调整
        // If the spread check keeps failing, n grows past needReads and the buffer becomes a
        // sliding window of the latest readings.
        hist[n++ % needReads] = delayMs
        if (n < needReads) return false
        val sorted = hist.copyOf(); sorted.sort()
        // With an even size this takes the upper median, index 15 for 30 readings.
        val med = sorted[sorted.size / 2]
        if (sorted.last() - sorted.first() > spreadMs) return false  // 估计不稳，继续攒
        val before = preMs
        // The increase adds to the current preMs: 0 with a median of 150 and residualMs=20 gives
        // 130, capped at maxMs. The hold starts even when preMs ends up unchanged.
        preMs = (preMs + (med - residualMs)).coerceAtMost(maxMs)
        n = 0; hold = holdReads
        val changed = preMs != before
        if (changed) {
            changes++
            lastWhy = "AEC 估计延迟中位数 $med ms（连续 $needReads 次 > $trigDelayMs ms）、" +
                      "ERLE ${"%.1f".format(erleDb)} dB，$before → $preMs ms"
        }
        return changed
    }
}
