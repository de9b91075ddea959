/*
 * Shifts pitch one sample at a time without changing duration: process writes each input into a
 * ring buffer and blends two interpolated reads, taken half a window apart, whose delay drifts by
 * 1 − ratio each sample.
 */
package com.ixvirel.calredor.inject

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/**
 * 逐样本变调（延迟线双读头）：两个读头相差半个窗，按 1 − ratio 的速度漂移，
 * 各按 sin² / cos² 加权交叉淡化，ratio = 2^(半音/12)，>1 升调。时长不变。
 */
class PitchShifter(sr: Int) {
    // 40 ms 窗：太短发颤，太长有回声感
    private val win = (sr / 25).toFloat()
    private val buf = FloatArray(sr / 25 * 2 + 2)
    private var w = 0
    private var d = 0f

    fun process(x: Float, ratio: Float): Float {
        buf[w] = x
        d += 1f - ratio
        // Wraps d into [0, win). At 48 kHz (win 1920) with ratio 2, d falls by one each call, so
        // −1 becomes −1 + 1920 = 1919.
        d -= floor(d / win) * win
        val d2 = (d + win / 2) % win
        // The sin² weight is zero at d = 0, so the wrap of tap(d) is never heard.
        val ga = sin(PI * d / win).toFloat().let { it * it }
        val y = tap(d) * ga + tap(d2) * (1f - ga)
        w = (w + 1) % buf.size
        return y
    }

    /** 读 [delay] 个样本之前的值（线性插值） */
    private fun tap(delay: Float): Float {
        var p = w - delay
        if (p < 0) p += buf.size
        val i = p.toInt() % buf.size
        val f = p - floor(p)
        return buf[i] * (1 - f) + buf[(i + 1) % buf.size] * f
    }
}
