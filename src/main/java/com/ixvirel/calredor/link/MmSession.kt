/*
 * Runs one established, keyed session after the handshake, using daemon threads started by start:
 * a reader, a writer, a 250 ms ticker and, on the client, a UDP receiver. Outgoing control
 * messages are sealed in order under wLock and queued in outQ, and only the writer thread writes
 * to the socket. TCP frames and authenticated UDP datagrams both end in onAudio, which checks the
 * frame, reorders it by sequence number, tracks jitter, decodes it and hands PCM to the listener.
 * Outgoing PCM is collected into MmLink.FRAME-sample frames, encoded, and sent over UDP once
 * probes prove the path, otherwise over TCP. close runs once and stops every thread.
 */
package com.ixvirel.calredor.link

import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 一条已建立的会话。[start] 之后工作线程自行运转；调用 [close] 结束。
 */
class MmSession(
    private val sock: Socket,
    private val inp: DataInputStream,
    val isClient: Boolean,
    private val keys: MmKeys,
    val peerHello: MmHello,
    val connId: Int,
    val version: Int,
    private val cfg: MmLinkConfig,
    private val tcpOnly: Boolean,
    private val listener: MmSessionListener,
    private val log: (String) -> Unit,
) {
    /**
     * Only the writer thread writes or flushes this stream; every other path goes through outQ.
     */
    private val out = sock.getOutputStream()
    private val wLock = Any()
    /**
     * Counter given to MmWire.seal for each control frame; it is bumped only under wLock, so
     * counter order matches queue order for the peer's replay window.
     */
    private var ctrlCtr = 0L

    // 先队列再写：控制消息可能来自本地事件也可能来自读取线程，串行化写出即可。
    private val outQ = ArrayDeque<OutFrame>()
    /**
     * Guards outQ, outAudioN and tcpAudioDropped, and is the monitor the writer waits on.
     */
    private val qLock = Object()
    /**
     * Lets exactly one caller run close; closed itself is set later, after BYE has been queued.
     */
    private val closing = AtomicBoolean(false)
    @Volatile private var writer: Thread? = null

    @Volatile var closed = false; private set
    @Volatile var closeReason = ""; private set

    @Volatile var peerCaps: MmCaps? = null; private set
    @Volatile var peerStats: MmStats? = null; private set
    @Volatile var rttMs = -1; private set
    /**
     * Refreshed by every TCP frame and every authenticated UDP probe or audio datagram; tick
     * closes the session when it is older than heartbeatMs.
     */
    @Volatile var lastRxMs = nowMs(); private set

    // 编码状态（-1 = 尚未协商）
    @Volatile var txCodec = -1; private set
    @Volatile var rxCodec = -1; private set
    @Volatile var intent: Int = cfg.intent; private set
    @Volatile var heartbeatMs = HEARTBEAT_MS; private set
    /**
     * Media position just past the last delivered frame; concealed frames advance it by
     * MmLink.FRAME each.
     */
    @Volatile var rxPos = 0; private set
    @Volatile var rxPackets = 0L; private set
    @Volatile var rxBytes = 0L; private set
    @Volatile var txPackets = 0L; private set
    @Volatile var txBytes = 0L; private set
    @Volatile var rxRejected = 0L; private set

    // 对端语音统计。
    @Volatile var peerVc: MmVcStat? = null; private set
    @Volatile var peerVcMs = 0L; private set
    /**
     * Which transport carried the last main audio frame; adaptiveHeartbeat uses it to pick the
     * longer TCP timeout.
     */
    @Volatile var rxViaUdp = false; private set
    @Volatile var tcpAudioDropped = 0L; private set
    // 连接所在隧道（测试钩子 [testTunnel] 优先）；不在隧道里为空串
    val tunnel: String = testTunnel
        ?: runCatching { MmNet.tunnelOf(sock.inetAddress, sock.localAddress) }.getOrDefault("")
    /** 本地播放缓冲（ms），随统计上报对端；默认 0。 */
    var localBufMs: () -> Int = { 0 }

    // ── UDP（客户端创建并发起；服务端收到探测后才送出，回包通道）──
    internal var udp: DatagramSocket? = null
    /**
     * Client: the server address passed to start. Server: set by the first valid probe, then
     * updated by later probes and accepted encrypted audio.
     */
    @Volatile internal var udpPeer: SocketAddress? = null
    @Volatile var udpTx = false; private set
    /**
     * Client only: set by the first probe ack and never cleared, which switches clientProbeTick
     * from search mode to once-a-second keepalive.
     */
    @Volatile private var probeAcked = false
    // UDP 通后收到的探测数：服务端至少收过 2 个才允许超时回落 TCP。
    @Volatile private var probesAfterOk = 0
    @Volatile private var lastProbeRxMs = 0L
    @Volatile private var udpFallbackLogged = false
    /**
     * One packet-number sequence shared by probes and audio datagrams, always incremented under
     * wLock, so the receiver's single udpReplay window sees unique numbers.
     */
    private var udpPn = 0
    @Volatile var udpProbesTx = 0L; private set
    @Volatile var udpProbesRx = 0L; private set
    private val udpReplay = ReplayWindow()
    val peerName get() = peerHello.name
    val peerId get() = MmNet.hex(peerHello.deviceId)
    val peerPlatform get() = peerHello.platform
    val peerIp: InetAddress = sock.inetAddress

    // 控制消息的重放窗口。
    private val ctrlReplay = ReplayWindow()

    // TCP 写队列里积压的音频帧数（上限见 [TCP_AUDIO_Q]）。
    private var outAudioN = 0

    // 收音：乱序重排 + 抖动统计。
    private val reorder = SeqReorder<MmAudio>()
    private val jitter = JitterMeter()
    /**
     * Serialises onAudio between the TCP reader and the UDP thread, so reorder, jitter and the
     * decoder see one packet at a time.
     */
    private val rxLock = Any()

    // 监听口：独立解码/重排，测端到端延迟。
    private val startMs = nowMs()
    private val monReorder = SeqReorder<MmAudio>()
    private val monLock = Any()
    @Volatile private var monDec: MmOpusDecoder? = null
    private var monEnc: MmOpusEncoder? = null
    private var monSeq = 0
    /**
     * Ring of 512 send times indexed by frame number (ts / FRAME) mod 512; txTsAt stores the ts
     * held by each slot, so a slot overwritten 512 frames later is not matched by mistake.
     */
    private val txTimes = LongArray(512)
    private val txTsAt = IntArray(512) { -1 }
    @Volatile var monLatencyMs = -1; private set
    @Volatile var monFrames = 0L; private set
    @Volatile var monTxFrames = 0L; private set

    // 发送侧凑帧（480 样本一帧）
    private val pend = ShortArray(MmLink.FRAME)
    /**
     * Samples already in pend; sendPcm fills it and resets it to 0 after each full frame.
     */
    private var pendN = 0

    private var opusEnc: MmOpusEncoder? = null
    @Volatile private var opusDec: MmOpusDecoder? = null
    /** 丢包隐藏统计：解码器 PLC + 后续真包 FEC 各恢复了多少帧。 */
    val plcFrames: Long get() = opusDec?.plcFrames ?: 0L
    val fecFrames: Long get() = opusDec?.fecFrames ?: 0L

    /**
     * Plain audio needs both the config switch and a non-empty tunnel label.
     */
    val plainAllowed: Boolean get() = cfg.plainInTunnel && tunnel.isNotEmpty()

    /** 本会话音频是否正以明文走（本端允许＋对端声明 0x80）。握手/控制恒加密。 */
    val plain: Boolean
        get() = plainAllowed && (peerCaps?.flags?.and(MmLink.CAP_PLAIN) ?: 0) != 0

    val encrypted: Boolean get() = !plain

    // 明文状态的日志是否已记过
    @Volatile private var plainLogged = false

    /** 发送侧媒体时钟（48k 样本数，32 位回绕，与 [MmAudio.ts] 同口径）。 */
    val txPos: Int get() = tsSamples

    /** 接收侧估算丢包 / 迟到丢弃。 */
    val rxLost: Long get() = reorder.lost
    val rxLate: Long get() = reorder.late
    val rxReordered: Long get() = reorder.reordered
    val jitterMs: Float get() = jitter.jitterMs

    // 对端要监听（0x100）且本端开了监听能力（0x200）
    val peerWantsMonitor get() = peerCaps?.let {
        // Both bits must be set: the peer's CAP_MON_REQ and our own CAP_MON in the extra caps.
        it.flags and MmLink.CAP_MON_REQ != 0 && cfg.extraCaps and MmLink.CAP_MON != 0
    } ?: false
    val peerWantsAudio get() = peerCaps?.wantsRecv ?: false

    /** 对端声明能发音频；未知按 false。 */
    val peerSends get() = peerCaps?.sends ?: false

    // ── 启动 ───────────────────────────────────────────────────────────────
    internal fun start(clientUdp: DatagramSocket?, serverUdpAddr: SocketAddress?) {
        // The one-second read timeout makes readFrame return regularly, so readLoop can see
        // closed.
        sock.soTimeout = 1000

        // UDP is used only by a client that was handed a socket and is not in TCP-only mode.
        if (isClient && !tcpOnly && clientUdp != null) {
            udp = clientUdp
            udpPeer = serverUdpAddr
            Thread({ clientUdpLoop(clientUdp) }, "mml-udp").apply {
                isDaemon = true; start()
            }
        }
        // 服务端的 udpPeer 在首个校验通过的探测上学到。

        val w = Thread({ writeLoop() }, "mml-wr")
        // The writer reference is stored so close can join it; frames queued before the thread
        // runs simply wait in outQ.
        w.isDaemon = true; w.start(); writer = w

        // 宣告本端能力。
        sendCtrl(myCaps(intent).encode())
        if (cfg.plainInTunnel) log(
            if (tunnel.isNotEmpty())
                "连接在隧道里（${tunnel}），本端允许音频不加密（等对方也允许）"
            else "连接不在 VPN 隧道里：不允许不加密，音频照常加密")
        // Reader and ticker start after the caps message is queued, so our caps go out as the
        // first control frame.
        val r = Thread({ readLoop() }, "mml-rd")
        r.isDaemon = true; r.start()
        val t = Thread({ tick() }, "mml-tick")
        t.isDaemon = true; t.start()
    }

    // ── 控制通道 ───────────────────────────────────────────────────────────
    private fun sendCtrl(inner: ByteArray, audio: Boolean = false) {
        // wLock 保证 ctrlCtr++ 与入队顺序一致；实际写出在写线程。
        synchronized(wLock) {
            if (closed) return
            val frame = MmWire.seal(keys.txCtrl, ctrlCtr++, inner)
            synchronized(qLock) {
                // 积压处理：丢最老的音频帧腾位（保语音连贯、不丢控制消息）。
                if (audio && outAudioN >= TCP_AUDIO_Q) {
                    val it = outQ.iterator()
                    while (it.hasNext()) {
                        if (it.next().audio) { it.remove(); outAudioN--; tcpAudioDropped++; break }
                    }
                }
                outQ.addLast(OutFrame(frame, audio)); if (audio) outAudioN++
                qLock.notifyAll()
            }
        }
    }

    /**
     * TCP 写线程：逐帧写出，队列排空时才 flush。
     */
    private fun writeLoop() {
        try {
            while (true) {
                var f: OutFrame? = null
                synchronized(qLock) {
                    // Returns only when the queue is empty and closed is set, so frames queued
                    // before close, such as BYE, are still written.
                    if (outQ.isEmpty()) {
                        if (closed) return
                        qLock.wait(200)
                    }
                    // Decrementing on dequeue keeps outAudioN equal to the number of audio frames
                    // still in outQ.
                    f = outQ.pollFirst(); if (f?.audio == true) outAudioN--
                }
                // A wait that timed out with nothing to send gives null and loops again.
                val frame = f ?: continue
                out.write(frame.b)
                // 队列排空才 flush（合批）。
                val empty = synchronized(qLock) { outQ.isEmpty() }
                if (empty) out.flush()
            }
        } catch (e: Throwable) {
            // A write error closes without BYE, because the socket can no longer carry one.
            if (!closed) close("发送失败：${e.message ?: e.javaClass.simpleName}", false)
        }
    }

    /** 本端能力：允许明文时加上 0x80（明文音频）旗标。 */
    private fun myCaps(i: Int): MmCaps {
        var c = cfg.capsFor(i)
        if (plainAllowed) c = c.copy(flags = c.flags or MmLink.CAP_PLAIN)
        return c
    }

    /** 收包侧能解 → 用 Opus（1）；否则 PCM（0）。返回实际采用的编码。 */
    fun setTxCodec(c: Int): Int {
        // Opus is chosen only when requested and the peer either has not sent caps yet or declares
        // Opus; any other request gives PCM16. The log line appears only when the choice changes.
        val pick = if (c == MmLink.CODEC_OPUS && (peerCaps?.opus ?: true)) MmLink.CODEC_OPUS
                   else MmLink.CODEC_PCM16
        if (pick != txCodec) {
            txCodec = pick
            log("发送编码改为 ${if (pick == MmLink.CODEC_OPUS) "Opus" else "PCM"}")
        }
        return pick
    }

    // ── 读循环 ─────────────────────────────────────────────────────────────
    private fun readLoop() {
        try {
            while (!closed) {
                // A timeout just loops back, so the closed flag is rechecked about once a second.
                val frame = try { MmWire.readFrame(inp) } catch (e: SocketTimeoutException) { continue }
                lastRxMs = nowMs()
                when (frame.first) {
                    MmLink.T_PLAIN_AUDIO -> {
                        // 明文音频帧只在本端允许明文时接受。
                        if (!plainAllowed) {
                            rxRejected++
                        } else {
                            // One leading byte is read and discarded before the rest is decoded as
                            // TCP audio.
                            val ir = BIn(frame.second); ir.u8(); rxViaUdp = false
                            onAudio(MmWire.tcpAudioDecode(ir))
                        }
                    }
                    // Open errors, including a replayed counter, propagate to the catch below and
                    // close the session.
                    MmLink.T_SEALED -> onCtrl(MmWire.open(keys.rxCtrl, frame.second, ctrlReplay))
                    MmLink.T_ERROR -> {
                        val ir = BIn(frame.second); val code = ir.u8()
                        val msg = try { ir.str8() } catch (e: Throwable) { "" }
                        // A peer error frame is turned into an exception, which ends the loop
                        // through the same close path.
                        throw MmLinkException(code, "对方报错：$msg")
                    }
                    else -> throw MmLinkException(MmLink.E_PROTOCOL, "握手后收到未知帧 ${frame.first}")
                }
            }
        } catch (e: Throwable) {
            // If close already ran, its reason is kept instead of the exception text.
            val msg = if (closed) closeReason else "连接断开：${e.message ?: e.javaClass.simpleName}"
            close(msg, sendBye = false)
        }
    }

    private fun onCtrl(m: ByteArray) {
        val ir = BIn(m)
        when (ir.u8()) {
            MmLink.M_CAPS -> { // 能力
                val newCaps = MmCaps.decode(ir)
                // plain is derived from peerCaps, so its old value must be read before peerCaps is
                // replaced.
                val prevPlain = plain
                peerCaps = newCaps
                val myC = myCaps(intent)
                // Every caps message recomputes txCodec from both sides' caps, replacing any
                // earlier setTxCodec choice.
                txCodec = MmCaps.pickCodec(myC, newCaps, cfg.followPeerCodec)
                // Logs when plain flips, or once (through plainLogged) when we allow plain but the
                // peer does not.
                if (plain != prevPlain ||
                    (plainAllowed && peerCaps != null && !plain && !plainLogged)) {
                    plainLogged = true
                    log(if (plain)
                        "双方都允许不加密：音频改走明文（隧道 $tunnel；握手与控制消息仍加密）"
                    else "对方不允许不加密（或旧版），音频照常加密"
                    )
                }
                log(
                    "对端能力：${intentText(newCaps.flags)} 偏好=" +
                    "${if (newCaps.preferCodec == MmLink.CODEC_OPUS) "Opus" else "PCM"}" +
                    (if (newCaps.prefRx) "（接收偏好）" else "（旧版）") +
                    "；本端发送编码=${if (txCodec == MmLink.CODEC_OPUS) "Opus" else "PCM"}" +
                    (if (cfg.followPeerCodec && newCaps.prefRx) "（跟随接收方）" else "")
                )
                listener.onCaps(this, newCaps)
            }
            // The pong echoes the peer's timestamp unchanged, so the peer measures RTT on its own
            // clock.
            MmLink.M_PING -> sendCtrl(BOut().u8(MmLink.M_PONG).u64(ir.u64()).toBytes()) // ping → pong
            MmLink.M_PONG -> { // pong
                // Accepted RTTs (0 to 60000 ms) are stored with their arrival time for
                // adaptiveHeartbeat's 30-second window.
                val rtt = (nowMs() - ir.u64()).toInt()
                if (rtt in 0..60000) { rttMs = rtt; synchronized(rttHist) { rttHist.addLast(nowMs() to rtt) } }
            }
            MmLink.M_STATS -> peerStats = MmStats.decode(ir)
            MmLink.M_BYE -> { // 对方断开
                val r = try { ir.str8() } catch (e: Throwable) { "" }
                close("对方已断开：$r", sendBye = false)
            }
            MmLink.M_AUDIO -> { // TCP 加密音频
                rxViaUdp = false
                onAudio(MmWire.tcpAudioDecode(ir))
            }
            // Server only, after a probe has taught udpPeer; repeated UDP_OK messages are ignored
            // while UDP is already in use.
            MmLink.M_UDP_OK -> if (!isClient && udpPeer != null && !udpTx) { // UDP 已通
                udpTx = true; probesAfterOk = 0; lastProbeRxMs = nowMs(); log("UDP 双向已通，音频改走 UDP")
            }
            MmLink.M_VC -> { peerVc = MmVcStat.decode(ir); peerVcMs = nowMs(); listener.onVc(this, peerVc!!) }
            MmLink.M_VC_MARK -> listener.onVcMark(this, MmVcMark.decode(ir))
            MmLink.M_VC_VP -> listener.onVcVp(this, MmVcVp.decode(ir))
        }
    }

    /**
     * (time, rtt) pairs guarded by their own monitor; the reader adds to it and the ticker prunes
     * it.
     */
    private val rttHist = ArrayDeque<Pair<Long, Int>>()

    /** 改本端意图并立即重发能力声明。 */
    fun updateIntent(newIntent: Int) {
        if (closed || newIntent == intent) return
        intent = newIntent
        // The send error is swallowed; the new intent is kept and logged either way.
        try { sendCtrl(myCaps(newIntent).encode()) } catch (_: Throwable) {}
        log("本端意图改为：${intentText(newIntent)}")
    }

    /** 向对端发送语音统计 / 标记 / 参数；失败静默。 */
    fun sendVc(st: MmVcStat) { if (!closed) try { sendCtrl(st.encode()) } catch (_: Throwable) {} }
    fun sendVcMark(m: MmVcMark) { if (!closed) try { sendCtrl(m.encode()) } catch (_: Throwable) {} }
    fun sendVcVp(v: MmVcVp) { if (!closed) try { sendCtrl(v.encode()) } catch (_: Throwable) {} }

    private fun tick() {
        // stat counts 250 ms ticks; stat % 4 == 0 marks roughly one second.
        var stat = 0
        while (!closed) {
            try { Thread.sleep(250) } catch (e: InterruptedException) { break }
            stat++
            if (isClient && !tcpOnly) clientProbeTick(stat)
            // 服务端：3.5 秒没收到探测 → 音频回落 TCP。
            if (!isClient && udpTx && probesAfterOk >= 2 && nowMs() - lastProbeRxMs > MmLink.UDP_DEAD_MS) {
                udpTx = false; probesAfterOk = 0; log("UDP 路径 3.5 秒没有探测，音频改走 TCP（UDP 恢复后自动切回）")
            }
            if (stat % 4 != 0) continue            // 每 ~1 秒：心跳 + 状态
            try {
                sendCtrl(BOut().u8(MmLink.M_PING).u64(nowMs()).toBytes())
                if (rxPackets > 0) {
                    // Loss ratio is lost / (received + lost); for example 990 received and 10 lost
                    // report 0.01.
                    val tot = rxPackets + rxLost
                    val b = localBufMs()
                    // latency = 本端缓冲 + 单程（RTT/2）+ 10ms 余量。
                    sendCtrl(MmStats(rttMs.coerceAtLeast(0), jitter.jitterMs,
                        if (tot > 0) rxLost.toFloat() / tot else 0f, b,
                        rttMs.coerceAtLeast(0) / 2 + b + 10).encode())
                }
            } catch (e: Throwable) { close("发送控制消息失败：${e.message}", false) }
            // The timeout is recomputed every second from the RTT history and the current
            // transport.
            heartbeatMs = adaptiveHeartbeat()
            if (nowMs() - lastRxMs > heartbeatMs) {
                close("心跳超时（${heartbeatMs / 1000.0} 秒没收到对方消息，最近 RTT $rttMs ms）", false)
            }
        }
    }

    private fun adaptiveHeartbeat(): Long {
        val now = nowMs()
        val mx = synchronized(rttHist) {
            // Entries older than 30 s are dropped; with none left the max is 0, which gives the 5
            // s floor.
            while (rttHist.isNotEmpty() && now - rttHist.first().first > 30000) rttHist.removeFirst()
            rttHist.maxOfOrNull { it.second } ?: 0
        }
        // 任一方向音频走 TCP
        val recv = lastAudioMs > 0 && !rxViaUdp || txPackets > 0 && !udpTx
        return heartbeatFor(mx, recv)
    }
    // 最近一次收到主流音频的时刻。
    @Volatile var lastAudioMs = 0L; private set

    // ── 自适探测 · 客户端 ──────────────────────────────────────────────────
    private fun clientProbeTick(stat: Int) {
        val now = nowMs()
        if (!probeAcked) {
            // 头 1.5 秒每 ~500ms 探测一次，之后每 ~2 秒一次。
            val warm = now - startMs < MmLink.UDP_FALLBACK_MS
            if (!warm && !udpFallbackLogged) {
                udpFallbackLogged = true
                log("UDP 1.5 秒内没有回应（已发探测 $udpProbesTx 个，收到 $udpProbesRx 个；目标 $udpPeer），音频走 TCP（继续低频探测，通了自动切到 UDP）")
            }
            // With 250 ms ticks, n = 2 probes every 500 ms and n = 8 every 2 s.
            val n = if (warm) 2 else 8
            if (stat % n != 0) return
            sendProbe(ack = false)
            return
        }
        // After the first ack, probes go out every second. If the path goes quiet only udpTx is
        // cleared, so probing continues and a later ack resumes UDP.
        if (stat % 4 == 0) sendProbe(ack = false)
        if (udpTx && now - lastProbeRxMs > MmLink.UDP_DEAD_MS) {
            udpTx = false
            log("UDP 路径 3.5 秒没有回应（隧道切换 / NAT 映射过期？），音频改走 TCP")
        }
    }

    private fun sendProbe(ack: Boolean) {
        val u = udp ?: return; val p = udpPeer ?: return
        val pkt = synchronized(wLock) {
            // The packet number is taken under wLock because sendAudio draws from the same
            // counter.
            MmWire.udpProbe(keys.txAudio, connId, udpPn++, ack, nowMs())
        }
        try {
            u.send(DatagramPacket(pkt, pkt.size, p))
            udpProbesTx++
        } catch (e: Throwable) {
            // A send failure is logged only while no probe has ever been sent.
            if (udpProbesTx == 0L) log("UDP 探测发送失败（$p）：${e.message}")
        }
    }

    // ── UDP 收音（客户端）──────────────────────────────────────────────────
    private fun clientUdpLoop(u: DatagramSocket) {
        val buf = ByteArray(2048)
        val pkt = DatagramPacket(buf, buf.size)
        u.soTimeout = 1000
        while (!closed) {
            // Reassigning the buffer restores the packet's full length, which receive shrinks to
            // the last datagram's size.
            try { pkt.data = buf; u.receive(pkt) }
            catch (e: SocketTimeoutException) { continue }
            catch (e: Throwable) { if (!closed) log("UDP 接收出错：${e.message}"); break }
            onDatagram(buf, pkt.length, pkt.socketAddress)
        }
    }

    internal fun onDatagram(d: ByteArray, len: Int, from: SocketAddress) {
        // udpPeek gives (type, connId, packet number) without authenticating; nothing is counted
        // for unparseable datagrams.
        val k = MmWire.udpPeek(d, len) ?: return           // 背景噪音，静默丢弃
        if (k.second != connId) { rxRejected++; return }   // 陌生 connId 计数但不打日志
        // The packet number is widened as an unsigned 32-bit value for the replay window.
        val pn = k.third.toLong() and 0xFFFFFFFFL
        when (k.first) {
            MmLink.U_PROBE, MmLink.U_PROBE_ACK -> { // 探测 / 探测回包
                // A probe must authenticate before it can touch the replay window.
                if (MmWire.udpOpenProbe(keys.rxAudio, d, len) == null) { rxRejected++; return }
                if (!udpReplay.accept(pn)) { rxRejected++; return }
                udpProbesRx++; lastRxMs = nowMs()
                // Every valid probe on the server updates the reply address and is answered with
                // an ack.
                if (!isClient && k.first == MmLink.U_PROBE) {
                    val first = udpPeer == null
                    udpPeer = from; lastProbeRxMs = nowMs()
                    // Probes are counted only while UDP is active; this count gates the server's
                    // fallback in tick.
                    if (udpTx) probesAfterOk++
                    sendProbe(ack = true)
                    if (first) {
                        // 来源 IP 与 TCP 对端不同时在日志里注明。
                        val isa = from as? InetSocketAddress
                        // Compares only the IP address with the TCP peer; the port is not
                        // compared.
                        val tag = if (isa?.address != peerIp)
                            "（来源与 TCP 对端 ${peerIp.hostAddress} 不同：隧道 / 代理把 TCP 换了源地址，按认证接受，回包发往 $from）"
                        else ""
                        log("收到 UDP 探测 $from$tag")
                    }
                }
                if (isClient && k.first == MmLink.U_PROBE_ACK) {
                    lastProbeRxMs = nowMs()
                    // A duplicate ack while UDP is already up refreshes the timestamp but sends no
                    // new UDP_OK.
                    if (probeAcked && udpTx) return        // 已通时重复的回包不再通知对端
                    // resumed tells a recovery after fallback apart from the first success, for
                    // the log.
                    val resumed = probeAcked; probeAcked = true; udpTx = true
                    try { sendCtrl(byteArrayOf(MmLink.M_UDP_OK.toByte())) } catch (_: Throwable) {}
                    log(if (resumed) "UDP 恢复，音频切回 UDP"
                        else "UDP 双向已通（${nowMs() - startMs} ms），音频走 UDP")
                }
            }
            MmLink.U_AUDIO, MmLink.U_AUDIO_PLAIN -> { // 加密音频 / 明文音频
                val a = if (k.first == MmLink.U_AUDIO_PLAIN) {
                    // 明文音频只在本端允许明文时接受。
                    if (!plainAllowed) { rxRejected++; return }
                    MmWire.udpOpenAudioPlain(d, len)
                } else MmWire.udpOpenAudio(keys.rxAudio, d, len)
                if (a == null) { rxRejected++; return }
                // The replay check runs only after the packet has been opened, so a packet that
                // fails authentication never advances the window. Plain packets carry no
                // authentication, so only encrypted ones are checked against the window.
                if (k.first == MmLink.U_AUDIO && !udpReplay.accept(pn)) { rxRejected++; return }
                // The server re-learns the reply address from every accepted encrypted audio
                // datagram, which follows a changed NAT mapping. This happens only after decryption
                // and the replay check pass.
                if (!isClient && k.first == MmLink.U_AUDIO) udpPeer = from
                // UDP audio refreshes liveness just as TCP frames do.
                lastRxMs = nowMs(); rxViaUdp = true
                onAudio(a)
            }
        }
    }

    // ── 收音 → 乱序重排 → 回调 ─────────────────────────────────────────────
    private fun onAudio(a: MmAudio) {
        synchronized(rxLock) {
            if (closed) return
            // 只收 480 样本的 PCM（0，960 字节）或 Opus（1）帧
            if (a.samples != MmLink.FRAME ||
                (a.codec != MmLink.CODEC_PCM16 && a.codec != MmLink.CODEC_OPUS) ||
                (a.codec == MmLink.CODEC_PCM16 && a.data.size != 960)) {
                rxRejected++; return
            }
            // 监听帧（旗标 1）走独立的监听口。
            if (a.flags and MmLink.AF_MON != 0) { onMonAudio(a); return }
            rxPackets++; rxBytes += a.data.size; lastAudioMs = nowMs(); val now = lastAudioMs
            // The Opus decoder is created on the first Opus frame and kept for later switches
            // back.
            if (rxCodec != a.codec) {
                rxCodec = a.codec
                if (a.codec == MmLink.CODEC_OPUS && opusDec == null) opusDec = MmOpusDecoder()
            }
            // 抖动按媒体时钟 ts/48（ms）计。
            jitter.observe(now, (a.ts.toLong() and 0xFFFFFFFFL) / 48, 10)
            // reorder calls deliver in sequence order; on a gap it calls the lambda with the
            // missing seq and the next packet.
            reorder.push(a.seq, a, ::deliver, { seq, next ->
                // 序号缺口：用下一包做丢包隐藏（仅 Opus）。
                if (next.codec == MmLink.CODEC_OPUS) opusDec?.conceal(seq, next.data)
                    ?.forEach { f -> rxPos += MmLink.FRAME; listener.onPcm(this, f) }
            })
        }
    }

    private fun deliver(a: MmAudio) {
        val pcm = if (a.codec == MmLink.CODEC_OPUS) {
            // A decode error counts the frame as rejected and drops it without moving rxPos.
            try { opusDec!!.decode(a.data) } catch (e: Throwable) { rxRejected++; return }
        } else MmWire.bytesToPcm(a.data)
        // rxPos jumps to this frame's end, so concealed frames only move it until the next real
        // one.
        rxPos = a.ts + MmLink.FRAME
        if (pcm.isNotEmpty()) listener.onPcm(this, pcm)
    }

    // ── 监听口 ─────────────────────────────────────────────────────────────
    private fun onMonAudio(a: MmAudio) {
        // The monitor stream has its own reorder buffer and decoder, and gaps are skipped with no
        // concealment.
        monReorder.push(a.seq, a, { x ->
            val pcm = if (x.codec == MmLink.CODEC_OPUS) {
                try { (monDec ?: MmOpusDecoder().also { monDec = it }).decode(x.data) } catch (e: Throwable) { null }
            } else MmWire.bytesToPcm(x.data)
            if (pcm == null || pcm.isEmpty()) return@push
            // 端到端延迟：按 ts 查本端发送时刻（ts 一致才取）。
            val fr = (x.ts / MmLink.FRAME) and 0x7fffffff
            val i = fr % txTimes.size
            if (txTsAt[i] == x.ts) monLatencyMs = (nowMs() - txTimes[i]).toInt()
            monFrames++
            listener.onMonitor(this, pcm, x.ts)
        }, { _, _ -> }) // 监听口不做 PLC
    }

    /** 发送监听帧（仅当对端要监听、本端也开了监听能力）。 */
    fun sendMonitor(pcm: ShortArray, originTs: Int) {
        if (closed || !peerWantsMonitor || pcm.size != MmLink.FRAME) return
        val a: MmAudio
        synchronized(monLock) {
            // The monitor uses Opus at MON_BITRATE only when the peer declares Opus; otherwise it
            // sends PCM16.
            val useOpus = peerCaps?.opus == true
            val data = if (useOpus) (monEnc ?: MmOpusEncoder(MmLink.MON_BITRATE).also { monEnc = it }).encode(pcm)
                       else MmWire.pcmToBytes(pcm, 0, MmLink.FRAME)
            a = MmAudio(monSeq, originTs, if (useOpus) MmLink.CODEC_OPUS else MmLink.CODEC_PCM16,
                MmLink.AF_MON, MmLink.FRAME, data)
            // seq wraps to 0 after Int.MAX_VALUE and never becomes negative.
            monSeq = if (monSeq == Int.MAX_VALUE) 0 else monSeq + 1
        }
        // 发送失败静默（不影响主流）。
        try { sendAudio(a) } catch (_: Throwable) {}
        // Counted whether or not sendAudio succeeded.
        monTxFrames++
    }

    // ── 发送音频 ───────────────────────────────────────────────────────────
    /** 发送音频帧：UDP 通了走 UDP，超过 1200 字节的数据报改走 TCP；
     *  允许明文时音频走明文外壳，否则加密。 */
    private fun sendAudio(a: MmAudio) {
        // The volatile fields are read once, so one frame is judged on a single consistent state.
        val u = udp; val p = udpPeer
        val pl = plain
        if (udpTx && u != null && p != null) {
            val d = synchronized(wLock) {
                if (pl) MmWire.udpAudioPlain(connId, udpPn++, a)
                else MmWire.udpAudio(keys.txAudio, connId, udpPn++, a)
            }
            // An oversized datagram uses up a packet number, is not sent, and the frame falls
            // through to TCP.
            if (d.size <= MmLink.MAX_UDP_DATAGRAM) {
                u.send(DatagramPacket(d, d.size, p)); txBytes += d.size; return
            }
            if (!oversizeLogged) {
                oversizeLogged = true
                log("音频数据报 ${d.size} 字节超过 1200（隧道 MTU 保护），这类帧改走 TCP")
            }
        }
        // 明文只在双方都允许时用；否则走加密 TCP 外壳。
        if (pl) sendRaw(MmWire.tcpPlainAudio(a)) else sendCtrl(MmWire.tcpAudio(a), true)
        // TCP byte count is payload plus a flat 40 bytes per frame.
        txBytes += a.data.size + 40
    }

    /** UDP 数据报超限已记录过（每会话一次）。 */
    @Volatile private var oversizeLogged = false

    /** 已编好的帧直接进写队列（不经 sendCtrl 加密），保序靠 outQ。 */
    private fun sendRaw(f: ByteArray) {
        // Raw frames skip wLock and the control counter; queue order alone keeps them in order.
        synchronized(qLock) {
            if (closed) return
            // 积压处理：丢最老音频帧腾位（保语音连贯、不丢控制消息）。
            if (outAudioN >= TCP_AUDIO_Q) {
                val it = outQ.iterator()
                while (it.hasNext()) {
                    if (it.next().audio) { it.remove(); outAudioN--; tcpAudioDropped++; break }
                }
            }
            outQ.addLast(OutFrame(f, true)); outAudioN++
            qLock.notifyAll()
        }
    }

    /** 送入要发给对端的 PCM，凑满 480 样本一帧发送。 */
    fun sendPcm(s: ShortArray, off: Int = 0, len: Int = s.size) {
        // Audio is dropped unless the peer wants to receive it and our intent includes CAP_SEND.
        if (closed || !peerWantsAudio || (intent and MmLink.CAP_SEND) == 0) return  // 对端不收 / 本端不发
        var i = off
        val end = off + len
        while (i < end) {
            // Example: with 300 samples pending and 400 supplied, 180 complete a frame that is
            // sent, then the other 220 start the next one.
            val take = minOf(MmLink.FRAME - pendN, end - i)
            System.arraycopy(s, i, pend, pendN, take)
            pendN += take; i += take
            if (pendN == MmLink.FRAME) { sendFrame(pend); pendN = 0 }
        }
    }

    private var seq = 0
    private var tsSamples = 0

    private fun sendFrame(f: ShortArray) {
        // 用选定编码；未协商（<0）暂用 PCM。
        val c = if (txCodec >= 0) txCodec else MmLink.CODEC_PCM16
        val data = if (c == MmLink.CODEC_OPUS)
            (opusEnc ?: MmOpusEncoder(cfg.opusBitrate).also { opusEnc = it }).encode(f)
        else MmWire.pcmToBytes(f, 0, MmLink.FRAME)
        val a = MmAudio(seq, tsSamples, c, 0, MmLink.FRAME, data)
        seq = if (seq == Int.MAX_VALUE) 0 else seq + 1
        val sendTs = tsSamples
        tsSamples += MmLink.FRAME
        try {
            // 记录发送时刻，供监听口测端到端延迟。
            val now = nowMs()
            // Records the send time at the same ring index onMonAudio later looks up.
            val fi = (sendTs / MmLink.FRAME) and 0x7fffffff
            txTimes[fi % txTimes.size] = now
            txTsAt[fi % txTimes.size] = sendTs
            // Errors from txHook are ignored so they cannot count as send failures.
            sendAudio(a); try { txHook?.invoke(sendTs, now) } catch (_: Throwable) {}
            txPackets++
            sendErrors = 0
        }
        catch (e: Throwable) {
            // Any success resets the count; 50 failures in a row close the session with a BYE.
            sendErrors++
            if (sendErrors >= 50) { close("连续发送失败：${e.message}"); return }
        }
    }
    /** 每帧发出后回调（帧起点 ts，发送时刻 ms）。 */
    @Volatile var txHook: ((Int, Long) -> Unit)? = null
    private var sendErrors = 0

    // ── 关闭 ───────────────────────────────────────────────────────────────
    fun close(reason: String = "已停止", sendBye: Boolean = true) {
        // Later calls, including those from threads that fail once the socket closes, return here.
        if (!closing.compareAndSet(false, true)) return
        if (sendBye) {
            // 先清掉队列里待发的音频帧，再发 BYE，免得 BYE 排在积压的音频后面。
            try { synchronized(qLock) { outQ.removeAll { it.audio }; outAudioN = 0 } } catch (_: Throwable) {}
            try { sendCtrl(BOut().u8(MmLink.M_BYE).str8(reason).toBytes()) } catch (_: Throwable) {}
        }
        // Both are set only after BYE is queued, because sendCtrl returns without queueing once
        // closed is true.
        closeReason = reason
        closed = true
        // 唤醒写线程让其排空（最多等 300ms）。
        synchronized(qLock) { qLock.notifyAll() }
        val w = writer
        // Waits up to 300 ms for the writer to send BYE; it does not wait when the writer itself
        // is closing.
        if (sendBye && w != null && w !== Thread.currentThread()) {
            try { w.join(300) } catch (_: Throwable) {}
        }
        // Closing the socket unblocks the reader, whose close call then returns at the
        // compareAndSet.
        try { sock.close() } catch (_: Throwable) {}
        // Only the client closes the UDP socket that start gave it.
        if (isClient) try { udp?.close() } catch (_: Throwable) {}
        log("会话结束：$reason")
        listener.onClosed(this, reason)
    }


    companion object {
        const val HEARTBEAT_MS = 5000L

        /** TCP 写队列里最多积压的音频帧数，超出丢最老的。 */
        const val TCP_AUDIO_Q = 20

        /** 心跳超时：最近最大 RTT 的 8 倍，不低于 5 秒（音频走 TCP 时不低于 10 秒），最多 20 秒。 */
        fun heartbeatFor(maxRttMs: Int, tcpAudio: Boolean): Long {
            // The timeout is the largest of 5 s, 8 × max RTT and, for TCP audio, 10 s, capped at
            // 20 s. For example, RTT 1000 ms with TCP audio gives 10000, and RTT 3000 ms gives
            // 24000, capped to 20000.
            val ms = maxOf(HEARTBEAT_MS, (maxRttMs.toLong() shl 3),
                           if (tcpAudio) HEARTBEAT_MS * 2 else 0L)
            return ms.coerceAtMost(20000L)
        }

        /** 意图旗标的中文标签。 */
        fun intentText(f: Int): String {
            // Labels are added in a fixed order; no matching bits give an empty string.
            val s = StringBuilder()
            if (f and MmLink.CAP_SEND != 0) s.append("发")
            if (f and MmLink.CAP_RECV != 0) s.append("收")
            if (f and MmLink.CAP_VC_NODE != 0) s.append("+为对方变声")
            if (f and MmLink.CAP_VC_REQ != 0) s.append("+请对方代为变声")
            return s.toString()
        }

        // 测试钩子：非 null 时直接当作会话的隧道标签。
        @Volatile var testTunnel: String? = null
    }

    /**
     * audio marks frames that the backlog rule may drop and that close removes.
     */
    private class OutFrame(val b: ByteArray, val audio: Boolean)
}
