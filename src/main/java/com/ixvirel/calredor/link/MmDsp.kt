/*
 * Small PCM16 helpers: peak absolute amplitude, a quiet test against a fixed threshold, and
 * in-place linear fades.
 */
package com.ixvirel.calredor.link

/** PCM16 样本的简单处理：峰值、静音判断、线性淡入淡出。 */
object MmDsp {
    const val QUIET_PEAK = 330

    fun peak(s: ShortArray, off: Int = 0, n: Int = s.size - off): Int {
        val to = off + n
        var p = 0
        var i = off
        while (i < to) {
            // Abs is taken on Int, so -32768 yields 32768 without overflow.
            val a = Math.abs(s[i].toInt())
            if (a > p) p = a
            i++
        }
        return p
    }

    fun quiet(s: ShortArray, off: Int = 0, n: Int = s.size - off) =
        peak(s, off, n) < QUIET_PEAK

    /** 在 s[off, off+n) 上做线性淡入 */
    fun fadeIn(s: ShortArray, off: Int, n: Int) {
        for (i in 0 until n) {
            // The gain (i+1)/(n+1) never reaches 0 or 1: for n=3 it is 1/4, 2/4, 3/4, and integer
            // division truncates toward zero.
            s[off + i] = (s[off + i] * (i + 1) / (n + 1)).toShort()
        }
    }

    /** 在 s[off, off+n) 上做线性淡出（走向静音） */
    fun fadeOut(s: ShortArray, off: Int, n: Int) {
        for (i in 0 until n) {
            s[off + i] = (s[off + i] * (n - i) / (n + 1)).toShort()
        }
    }
}
