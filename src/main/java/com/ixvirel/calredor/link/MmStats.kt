/*
 * Carries quality feedback as one message: type byte, u16 RTT, f32 jitter and loss, u16 buffer and
 * latency.
 */
package com.ixvirel.calredor.link

/** 0x23 质量回传。 */
data class MmStats(
    val rttMs: Int,          // RTT 毫秒
    val jitterMs: Float,     // 抖动 ms
    val loss: Float,         // 丢包率
    val bufMs: Int,          // 抖动缓冲水位 ms
    val latencyMs: Int,      // 端到端延迟 ms
) {
    /**
     * The u16 fields are clamped to 0..65535; decode starts at rttMs, so callers must consume the
     * type byte first.
     */
    fun encode(): ByteArray = BOut()
        .u8(MmLink.M_STATS).u16(rttMs.coerceIn(0, 0xFFFF)).f32(jitterMs).f32(loss)
        .u16(bufMs.coerceIn(0, 0xFFFF)).u16(latencyMs.coerceIn(0, 0xFFFF)).toBytes()

    companion object {
        @Throws(MmLinkException::class)
        fun decode(i: BIn): MmStats = MmStats(
            rttMs = i.u16(), jitterMs = i.f32(), loss = i.f32(), bufMs = i.u16(), latencyMs = i.u16(),
        )
    }
}
