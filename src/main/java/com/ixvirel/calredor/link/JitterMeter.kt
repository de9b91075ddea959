/*
 * Smooths the gap between actual and expected arrival spacing into jitterMs, and reset returns it
 * to the first-packet state.
 */
package com.ixvirel.calredor.link

/**
 * 到达抖动估计 J = J + (|D| - J)/16。
 * 首包无前项 → 仅建基线不计入。有 senderTs 时以发送端时间差推进；
 * 否则退化为 frameMs。
 */
class JitterMeter {
    private var lastArr = -1L
    private var lastTs = 0L
    var jitterMs = 0f
        private set

    fun observe(arrivalMs: Long, senderTs: Long, frameMs: Int) {
        if (lastArr >= 0) {
            // A senderTs of 0 counts as absent, so with frameMs 20, arrivals 0 then 25 give d=5
            // and jitterMs 0.3125.
            val advance = if (senderTs > 0 && lastTs > 0) senderTs - lastTs else frameMs.toLong()
            val d = (arrivalMs - lastArr) - advance
            jitterMs += (kotlin.math.abs(d.toFloat()) - jitterMs) / 16f
        }
        lastArr = arrivalMs
        lastTs = senderTs
    }

    fun reset() { lastArr = -1; lastTs = 0; jitterMs = 0f }
}
