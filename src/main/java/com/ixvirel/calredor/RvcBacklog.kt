package com.ixvirel.calredor

import kotlin.math.log10

/**
 * 输出积压的处理：积压档位（RvcSched 里打包的 backlog，0..2 = 积压 1..3 块才处理），
 * 以及从积压的音频里挑出可剪掉的静音段、剪掉后接缝处淡入淡出。
 */
object RvcBacklog {
    /** 一段要剪掉的样本：[start] 起 [length] 个 */
    data class Cut(val start: Int, val length: Int)

    /** 打包值里的 backlog 是否可用：0、1、2 三档 */
    fun valid(backlog: Int): Boolean = backlog in 0..2

    /**
     * 在 [keepHead] 之后按 [frame] 个样本一帧量电平，低于 [thresholdDb] 的连续帧够 [minRun] 个样本
     * 才算静音段；每段两头共留 [keep] 个样本，剪掉中间，累计不超过 [want]。
     */
    fun planSilence(pcm: ShortArray, keepHead: Int, want: Int, frame: Int, thresholdDb: Float, minRun: Int, keep: Int): List<Cut> {
        require(frame > 0 && keep >= 0)
        val cuts = ArrayList<Cut>()
        var left = want
        var run = -1
        fun close(end: Int) {
            if (run < 0) return
            val len = end - run
            if (len >= minRun && len > keep && left > 0) {
                val n = minOf(len - keep, left)
                cuts += Cut(run + (len - n) / 2, n); left -= n
            }
            run = -1
        }
        var p = keepHead.coerceAtLeast(0)
        while (p + frame <= pcm.size && left > 0) {
            var e = 0.0
            for (i in p until p + frame) e += pcm[i].toDouble() * pcm[i]
            val db = 10 * log10(e / frame / (32768.0 * 32768.0) + 1e-12)
            if (db < thresholdDb) { if (run < 0) run = p } else close(p)
            p += frame
        }
        close(p)
        return cuts
    }

    /** 剪掉 [cuts]（按起点升序、互不重叠）；每个接缝前后各 [fade] 个样本交叉淡化。 */
    fun applyCuts(pcm: ShortArray, cuts: List<Cut>, fade: Int): ShortArray {
        val out = ShortArray(pcm.size - cuts.sumOf { it.length })
        var src = 0; var dst = 0
        for (c in cuts) {
            val n = c.start - src
            pcm.copyInto(out, dst, src, c.start); dst += n; src = c.start + c.length
            // 接缝：已写出的尾巴淡出，剪掉段的最后几个样本淡入，与其后的样本自然相接
            val f = minOf(fade, n, c.length)
            for (i in 0 until f) {
                val w = (i + 1f) / (f + 1f)
                out[dst - f + i] = (out[dst - f + i] * (1 - w) + pcm[src - f + i] * w).toInt().toShort()
            }
        }
        pcm.copyInto(out, dst, src, pcm.size)
        return out
    }
}
