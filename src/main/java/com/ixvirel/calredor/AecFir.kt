/*
 * Builds an odd-length, linear-phase lowpass FIR by multiplying an ideal sinc by a Kaiser window,
 * then scaling the taps so they sum to one.
 */
package com.ixvirel.calredor

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Kaiser 窗 sinc 低通 FIR 设计：n 为奇数抽头数，截止频率为 cutoffHz / sr，beta 为 Kaiser 窗参数。
 */
object AecFir {

    fun lowpass(n: Int, cutoffHz: Double, sr: Double, beta: Double): FloatArray {
        require(n % 2 == 1)
        val m = n - 1
        val half = m / 2
        val fn = cutoffHz / sr
        val h = DoubleArray(n) { i ->
            val k = i - half
            // At k=0 the sinc takes its limit value, 2·fn.
            val sinc = if (k == 0) 2.0 * fn else sin(2 * PI * fn * k) / (PI * k)
            // t runs from -1 at the first tap to 1 at the last.
            val t = k.toDouble() / half
            val win = besselI0(beta * sqrt(max(0.0, 1 - t * t))) / besselI0(beta)
            sinc * win
        }
        val sum = h.sum()
        return FloatArray(n) { (h[it] / sum).toFloat() }   // DC 增益 ≈ 1
    }

    private fun besselI0(x: Double): Double {
        var s = 1.0; var t = 1.0
        // Power series for I0, stopped once a term falls below 1e-12 of the sum.
        for (k in 1..49) { t *= (x / (2 * k)).let { it * it }; s += t; if (t < 1e-12 * s) break }
        return s
    }
}
