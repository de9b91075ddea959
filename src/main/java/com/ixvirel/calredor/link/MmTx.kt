/*
 * Exposes one MmSession's send side as LinkTx, reading its fields on each access; peer loss,
 * jitter and latency stay null until peerStats exists.
 */
package com.ixvirel.calredor.link

/** Mic Mask 发端的 LinkTx 实现：把单个连接的字段直接转成 [LinkTx]。 */
internal class MmTx(val s: MmSession) : LinkTx {
    override val closed: Boolean get() = s.closed
    override val closeReason: String? get() = s.closeReason
    override val sentPackets: Long get() = s.txPackets
    override val sentBytes: Long get() = s.txBytes
    override val rttMs: Int get() = s.rttMs
    override val peerLoss: Float? get() = s.peerStats?.loss
    override val peerJitter: Float? get() = s.peerStats?.jitterMs
    override val peerLatency: Int? get() = s.peerStats?.latencyMs
    /**
     * The parameter s shadows the session field, hence this.s.
     */
    override fun send(s: ShortArray, off: Int, len: Int) { this.s.sendPcm(s, off, len) }
    override fun close(reason: String) { s.close(reason) }
    override val transport get() = if (s.udpTx) "UDP" else "TCP"
    /**
     * Codec id 1 is Opus, 0 is PCM, others show "?".
     */
    override val codec get() = when (s.txCodec) { 1 -> "Opus"; 0 -> "PCM"; else -> "?" }
}
