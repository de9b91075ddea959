/*
 * frame subtracts each frame's nominal time n*hopNs from its arrival time and keeps those offsets
 * in a monotonic deque held in ring arrays. It returns the smallest offset among the last
 * winFrames frames plus the nominal time. reset restarts the frame count and empties the deque.
 */
package com.ixvirel.calredor

/**
 * Sliding-window minimum of frame arrival offsets over [winFrames] frames;
 * returns a de-jittered timestamp for each frame.
 */
class CaptureClock(
    private val hopNs: Long = 10_000_000L,
    private val winFrames: Int = 100,
) {
    private val qV = LongArray(winFrames + 1)
    private val qI = LongArray(winFrames + 1)
    private var qh = 0
    private var qt = 0
    private var qn = 0
    private var n = 0L

    fun reset() {
        n = 0; qh = 0; qt = 0; qn = 0
    }

    fun frame(nowNs: Long): Long {
        val rel = nowNs - n * hopNs
        while (qn > 0 && qV[(qt - 1 + qV.size) % qV.size] >= rel) {
            qt = (qt - 1 + qV.size) % qV.size; qn--
        }
        qV[qt] = rel; qI[qt] = n; qt = (qt + 1) % qV.size; qn++
        while (qI[qh] <= n - winFrames) { qh = (qh + 1) % qV.size; qn-- }
        val out = qV[qh] + hopNs * n
        n++
        return out
    }
}
