/*
 * Helpers for time-stretching PCM: bestShift picks the lag where a window best matches a later
 * part of the same buffer, and xfade splices two segments with raised-cosine weights. Offsets
 * index the arrays directly, so callers must keep p+dMax+ov and each start plus n within bounds.
 */
package com.ixvirel.calredor.link

import kotlin.math.sqrt

/**
 * 时间伸缩工具：用归一化互相关（NCC）搜索最佳平移，再用升余弦权重跨淡拼接。
 */
object MmStretch {
    /** 跨淡重叠长度（采样数）。 */
    const val OV = 240
    const val MIN_SHIFT = 240
    const val MAX_SHIFT = 720

    /** 归一化互相关：a@i0 与 a@j0 各取长 n，按 step 采样；能量过小时返回 0。 */
    fun ncc(a: ShortArray, i0: Int, j0: Int, n: Int, step: Int = 1): Double {
        var cross = 0.0; var ea = 0.0; var eb = 0.0
        var i = 0
        while (i < n) { val x = a[i0 + i].toDouble(); val y = a[j0 + i].toDouble(); cross += x * y; ea += x * x; eb += y * y; i += step }
        val d = ea * eb
        // A tiny energy product means near-silence in a window; returning 0 avoids dividing by
        // almost zero.
        return if (d < 0.001) 0.0 else cross / sqrt(d)
    }

    /** 搜 d∈[dMin..dMax] 最大 NCC 的 d：先偶步粗搜，再在邻域 ±1 内逐点精化。 */
    fun bestShift(a: ShortArray, p: Int, dMin: Int, dMax: Int, ov: Int = OV): Int {
        var best = dMin; var bestScore = -2.0
        // The coarse pass steps lag and samples by 2, e.g. dMin=240 and dMax=720 tests 241 lags.
        var d = dMin; while (d <= dMax) { val s = ncc(a, p, p + d, ov, 2); if (s > bestScore) { bestScore = s; best = d }; d += 2 }
        val lo = maxOf(dMin, best - 1); val hi = minOf(dMax, best + 1)
        // 精化阶段重新从 -2 开始比较
        var fineScore = -2.0
        // Rescans best-1..best+1 at full resolution, letting an odd lag skipped by the coarse pass
        // win.
        if (lo <= hi) { for (dd in lo..hi) { val s = ncc(a, p, p + dd, ov, 1); if (s > fineScore) { fineScore = s; best = dd } } }
        return best
    }

    /** 升余弦跨淡权重：k 从 0 到 n 时由 0 升到 1。 */
    fun w(k: Int, n: Int): Float =
        (0.5 - 0.5 * kotlin.math.cos(kotlin.math.PI * (k + 0.5) / n)).toFloat()

    /** 跨淡：dst[d0..d0+n) = from[f0..]×(1-w)+to[t0..]×w，截断到 short 范围。 */
    fun xfade(from: ShortArray, f0: Int, to: ShortArray, t0: Int, dst: ShortArray, d0: Int, n: Int = OV) {
        // The k+0.5 offset keeps weights strictly between 0 and 1, so neither input is fully
        // silent at the ends.
        for (k in 0 until n) { val h = w(k, n); dst[d0 + k] = (from[f0 + k] * (1f - h) + to[t0 + k] * h).toInt().coerceIn(-32768, 32767).toShort() }
    }
}
