/*
 * Presents an MmSession's receive counters as LinkRx, resolving the session again on every read:
 * fixed wins, otherwise srv's current connection, so successive getters can see different sessions
 * after a reconnect. With no session, counters read 0, rttMs reads -1, peer reads null, and
 * transport and extra read empty strings.
 */
package com.ixvirel.calredor.link

/** Mic Mask 入站端的 LinkRx 实现：把当前连接暴露成 [LinkRx]。
 *  fixed 非空时优先用它，否则取 srv 的当前连接。 */
internal class MmRx(
    val srv: MmLinkServer?,
    val fixed: MmSession? = null,
) : LinkRx {
    val c: MmSession? get() = fixed ?: srv?.current
    override val packets get() = c?.rxPackets ?: 0L
    override val lost get() = c?.rxLost ?: 0L
    override val reordered get() = c?.rxReordered ?: 0L
    override val late get() = c?.rxLate ?: 0L
    override val jitterMs get() = c?.jitterMs ?: 0f
    override val rttMs get() = c?.rttMs ?: -1
    override val opusPackets get() = 0L
    override val peer get() = c?.let { "${it.peerName}（${it.peerIp.hostAddress}）" }
    override val transport: String get() {
        // Stays empty until audio has arrived and the codec is known (rxCodec >= 0); only then is
        // the path reported.
        val c = this.c; return if (c == null || c.lastAudioMs <= 0L || c.rxCodec < 0) "" else if (c.rxViaUdp) "UDP" else "TCP"
    }
    /** 是否已收到音频且不是经 UDP 收的。 */
    val tcp: Boolean get() { val c = this.c; return c != null && c.lastAudioMs > 0 && !c.rxViaUdp }
    override val rejected: Long get() = c?.rxRejected ?: 0L
    override val extra: String get() {
        val c = this.c ?: return ""
        val codec = when (c.rxCodec) { 1 -> "Opus"; 0 -> "PCM"; else -> "?" }
        val fec = if (c.rxCodec == 1) " FEC补 ${c.fecFrames} PLC补 ${c.plcFrames}" else ""
        val twoWay = if (fixed != null) " 同一连接双向" else ""
        return " 编码=$codec$fec$twoWay 心跳超时 ${c.heartbeatMs / 1000.0}s" +
               if (c.tcpAudioDropped > 0) " TCP积压丢 ${c.tcpAudioDropped}" else ""
    }
    override fun stop() { srv?.stop() }
}
