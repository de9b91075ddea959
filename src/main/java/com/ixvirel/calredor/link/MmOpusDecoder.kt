/*
 * Decodes Opus packets into 480-sample mono PCM frames. It also fills gaps left by lost packets,
 * either with in-band FEC taken from the next packet or with PLC. `fecFrames` and `plcFrames`
 * count how many frames each method produced.
 */
package com.ixvirel.calredor.link

import io.github.jaredmdobson.concentus.OpusDecoder

/**
 * Opus 解码器（Concentus 纯 Java）+ FEC/PLC 计数。（每帧 480 样本 / 48 kHz / mono）
 */
class MmOpusDecoder {
    private val dec = OpusDecoder(48000, 1)
    var fecFrames: Long = 0; private set
    var plcFrames: Long = 0; private set

    fun decode(pkt: ByteArray): ShortArray {
        val out = ShortArray(480)
        val n = dec.decode(pkt, 0, pkt.size, out, 0, 480, false)
        // A short decode returns a trimmed copy, and a negative count yields an empty array.
        return if (n == 480) out else out.copyOf(n.coerceAtLeast(0))
    }

    /**
     * 丢包隐藏：为 lost 个丢失帧生成 PCM。
     * 有随后真包时，最后一个丢失帧以其内嵌 FEC 解码，其余用 PLC。
     * 最多生成 maxConceal 帧（默认 5）。
     */
    fun conceal(lost: Int, next: ByteArray?, maxConceal: Int = 5): List<ShortArray> {
        // Example: `lost` = 8 gives 5 frames, and only the fifth comes from `next`'s FEC. A `lost`
        // of 0 or less gives an empty list.
        val n = lost.coerceAtMost(maxConceal)
        val res = ArrayList<ShortArray>(n)
        for (i in 0 until n) {
            val out = ShortArray(480)
            // If a decode fails, its frame stays all zeros (silence) and is still added, but no
            // counter is incremented.
            runCatching {
                if (i == n - 1 && next != null) {
                    dec.decode(next, 0, next.size, out, 0, 480, true) // 真包带内 FEC
                    fecFrames++
                } else {
                    dec.decode(null, 0, 0, out, 0, 480, false)        // PLC
                    plcFrames++
                }
            }
            res.add(out)
        }
        return res
    }
}
