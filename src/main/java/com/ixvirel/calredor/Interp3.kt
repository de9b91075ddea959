/*
 * Upsamples a stream by three; hist carries the last nTap-1 inputs across process calls, so
 * consecutive blocks filter continuously.
 */
package com.ixvirel.calredor

/**
 * 3× 多相插值：把滤波器 h 拆成三相（各 ×3 补偿增益），每个输入样本产出 3 个输出样本。
 * hist 保留 nTap-1 个历史样本，外加最多 320 个输入样本。
 */
class Interp3(h: FloatArray) {
    /**
     * Taps per phase are rounded up, e.g. 10 taps give 4, with the missing tap padded as zero.
     */
    private val nTap = (h.size + 2) / 3
    private val ph = Array(3) { p -> FloatArray(nTap) { j -> val i = 3 * j + p; if (i < h.size) h[i] * 3f else 0f } }
    private val hist = FloatArray(nTap - 1 + 320)
    fun process(x: FloatArray, y: FloatArray) {
        // x may hold at most 320 samples; y needs 3×x.size.
        System.arraycopy(x, 0, hist, nTap - 1, x.size)
        val base = nTap - 1
        for (n in x.indices) for (p in 0 until 3) {
            var s = 0f; val c = ph[p]
            for (k in 0 until nTap) s += c[k] * hist[base + n - k]
            y[3 * n + p] = s
        }
        System.arraycopy(hist, x.size, hist, 0, base)
    }
    fun reset() = hist.fill(0f)
}
