package com.ixvirel.calredor.link

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

/**
 * Opus 编码器（Concentus 纯 Java）。VOIP / 48 kHz / mono / 每帧 480 样本（960 B PCM），
 * 默认 complexity 5 / 内嵌 FEC / 无 DTX
 */
class MmOpusEncoder(bitrate: Int = DEFAULT_BITRATE, complexity: Int = 5) {
    private val enc = OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        this.setBitrate(bitrate)
        this.setComplexity(complexity)
        this.setUseInbandFEC(true)
        // With 10% expected loss, the encoder spends bits on FEC, which the decoder's conceal()
        // relies on.
        this.setPacketLossPercent(10)          // 预期丢包率驱动 FEC 冗余
        this.setUseDTX(false)                  // 不开 DTX，静音时也持续出帧
        this.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
    }
    private val out = ByteArray(1500)

    /** pcm[off..off+480) → Opus 包（每次拷贝避免下游持有复用缓冲）*/
    fun encode(pcm: ShortArray, off: Int = 0): ByteArray {
        // pcm must hold at least off+480 samples, and the 1500-byte out buffer is reused across
        // calls.
        val n = enc.encode(pcm, off, 480, out, 0, out.size)
        return out.copyOf(n)
    }

    companion object { const val DEFAULT_BITRATE = 48000 }
}
