/*
 * Adapts a MicYouClient to LinkTx; every member forwards to the client on each access, so nothing
 * is cached and the values always reflect the client at call time.
 */
package com.ixvirel.calredor.link

/**
 * MicYou 连接作为 Link v1 的 LinkTx 实现：发送、关闭与统计均委托给 [MicYouClient]。
 * codec 固定 "PCM"，transport 按 tcpOnly 取 "TCP"/"UDP"；对端统计来自 peerStats（无则为 null）。
 */
internal class MicYouTx(val c: MicYouClient) : LinkTx {
    override val closed: Boolean get() = c.closed
    override val closeReason: String? get() = c.closeReason
    override val sentPackets: Long get() = c.sentPackets
    override val sentBytes: Long get() = c.sentBytes
    override val rttMs: Int get() = c.rttMs
    /**
     * Each peer stat reads peerStats on its own, so the three values can come from different
     * snapshots.
     */
    override val peerLoss: Float? get() = c.peerStats?.packetLoss
    override val peerJitter: Float? get() = c.peerStats?.jitterMs
    override val peerLatency: Int? get() = c.peerStats?.latencyMs
    override val transport: String get() = if (c.tcpOnly) "TCP" else "UDP"
    override val codec: String get() = "PCM"
    override fun send(s: ShortArray, off: Int, len: Int) = c.send(s, off, len)
    override fun close(reason: String) = c.close(reason)
}
