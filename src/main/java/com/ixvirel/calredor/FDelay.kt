/*
 * Delays a float stream by d samples across process calls, using a ring buffer that starts out and
 * resets to zeros.
 */
package com.ixvirel.calredor

import kotlin.math.max

/** 块间保持状态的 d 采样延迟线；d=0 时直接拷贝。 */
class FDelay(private val d: Int) {
    private var p = 0
    private val buf = FloatArray(max(1, d))

    fun process(x: FloatArray, y: FloatArray) {
        if (d == 0) { System.arraycopy(x, 0, y, 0, x.size); return }
        for (i in x.indices) {
            // The old value is read before it is overwritten; with d=2, inputs 1,2,3 give 0,0,1.
            val v = buf[p]
            buf[p] = x[i]
            y[i] = v
            p = (p + 1); if (p == d) p = 0
        }
    }
    fun reset() { buf.fill(0f); p = 0 }
}
