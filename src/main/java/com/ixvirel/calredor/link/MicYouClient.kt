/*
 * Connects to a MicYou receiver over TCP, checks a fixed handshake reply, announces this session
 * and its capabilities, then streams 16-bit PCM audio in fixed-size frames. Audio goes over UDP
 * (TCP port plus an offset) or, in tcpOnly mode, over the same TCP stream. open() must succeed
 * before send() is useful. It starts a daemon reader thread that answers pings, records round-trip
 * time and peer stats, and closes the link on heartbeat timeout. send() both batches samples and
 * drives the outgoing ping and the sending-side heartbeat check, so those checks run only while
 * the caller keeps feeding audio.
 */
package com.ixvirel.calredor.link

import java.io.DataInputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom

/**
 * 客户端：连接 MicYou 协议的接收端。
 *
 * 先走 TCP 握手（MicYouCheck1 / MicYouCheck2），控制消息走 TCP 帧；
 * 语音默认走 UDP（端口 +1），tcpOnly 时语音也走 TCP。
 */
class MicYouClient(
    private val host: String,
    private val port: Int = MicYou.DEFAULT_PORT,
    val tcpOnly: Boolean = false,
    private val log: (String) -> Unit = {},
) {
    // Masking the sign bit and raising zero to 1 keeps the id in 1..Long.MAX_VALUE.
    val sessionId: Long = SecureRandom().nextLong().and(Long.MAX_VALUE).coerceAtLeast(1)

    @Volatile var closed = false
        private set

    /** 收发统计 */
    @Volatile var lastRxMs = 0L
        private set

    @Volatile var peerStats: StatsMsg? = null
        private set

    private var sock: Socket? = null
    private var out: OutputStream? = null
    private var udp: DatagramSocket? = null
    private var udpAddr: InetSocketAddress? = null

    // 发送侧：累 480 采样出一帧；连续 50 帧失败视为断联
    private val pend = ShortArray(MicYou.FRAME)
    private var pendN = 0
    private var seq = 0
    @Volatile var sentPackets = 0L
        private set
    @Volatile var sentBytes = 0L
        private set
    @Volatile var sendErrors = 0L
        private set

    @Volatile var closeReason: String = ""
        private set

    fun open(timeoutMs: Int = 3000) {
        val s = Socket()
        s.tcpNoDelay = true
        s.connect(InetSocketAddress(host, port), timeoutMs)
        // A 5 s read timeout lets readLoop wake regularly to check the heartbeat instead of
        // blocking forever.
        s.soTimeout = 5000
        sock = s
        out = s.getOutputStream()
        val inp = DataInputStream(s.getInputStream())
        try {
            out!!.write(MicYou.HANDSHAKE_CLIENT.toByteArray(Charsets.US_ASCII))
            out!!.flush()
            val reply = ByteArray(12)
            // Blocks until exactly 12 bytes arrive or the read times out. The reply must equal the
            // server handshake string exactly.
            inp.readFully(reply)
            if (String(reply, Charsets.US_ASCII) != MicYou.HANDSHAKE_SERVER)
                error("握手失败：对方不是 MicYou 协议")
            // 声明 caps：tcpOnly 时只声明 tcp
            val caps = if (tcpOnly) "tcp" else "both"
            writeFrame(MicYouCodec.connect(sessionId, "android", caps))
        } catch (e: Throwable) {
            // Any handshake failure closes the socket before the exception is rethrown.
            s.runCatching { close() }
            throw e
        }
        if (!tcpOnly) {
            val u = DatagramSocket()
            runCatching { u.sendBufferSize = 256 * 1024 }
            udp = u
            // The UDP target is the address TCP actually connected to, not the host string.
            udpAddr = InetSocketAddress(s.inetAddress, port + MicYou.UDP_PORT_OFFSET)
        }
        // Seeds lastRxMs so the heartbeat timeout counts from the handshake rather than from zero.
        lastRxMs = now()
        Thread({ readLoop(inp) }, "link-tx-rd").apply { isDaemon = true; start() }
        log("握手成功 ${s.inetAddress.hostAddress}:$port ${if (tcpOnly) "纯 TCP" else "TCP+UDP"} 会话=$sessionId")
    }

    private fun readLoop(inp: DataInputStream) {
        val len = ByteArray(8)
        try {
            while (!closed) {
                // A read timeout is not fatal. It only becomes an error once nothing has been
                // received for more than HEARTBEAT_MS; otherwise the loop retries.
                try { inp.readFully(len) } catch (_: SocketTimeoutException) {
                    if (now() - lastRxMs > HEARTBEAT_MS) error("心跳超时")
                    continue
                }
                val body = ByteArray(MicYouCodec.tcpHeaderLen(len))
                inp.readFully(body)
                lastRxMs = now()
                val m = MicYouCodec.decode(body)
                // Pings are answered straight from the reader thread. The wLock in writeFrame
                // keeps these replies from interleaving with frames written by the sending thread.
                m.ping?.let { writeFrame(MicYouCodec.pong(it)) }
                m.pong?.let { ts ->
                    val rtt = (now() - ts).toInt()
                    // The pong carries the timestamp passed to ping(now), so rtt is elapsed local
                    // time. Negative results are dropped.
                    if (rtt >= 0) rttMs = rtt
                }
                m.stats?.let { peerStats = it }
            }
        } catch (e: Throwable) {
            // If close() already ran, its reason is kept. Otherwise the exception message, or the
            // exception's class name, becomes the reason.
            close(if (closed) closeReason else "连接断开：" + (e.message ?: e.javaClass.simpleName))
        }
    }

    @Volatile var rttMs = -1
        private set
    private var lastPingMs = 0L

    // Framing happens outside the lock; only the write and flush are serialized.
    private fun writeFrame(payload: ByteArray) {
        val b = MicYouCodec.tcpFrame(payload)
        synchronized(wLock) {
            val o = out ?: error("未连接")
            o.write(b)
            o.flush()
        }
    }

    /** 把 16 位采样攒成定长帧发送 */
    fun send(s: ShortArray, off: Int = 0, len: Int = s.size) {
        if (closed) return
        var o = off
        val end = off + len
        while (o < end) {
            // Example with FRAME 480: pendN is 400 and 200 samples arrive. n = 80 fills the frame,
            // which is sent; the next pass copies the remaining 120 into a fresh frame.
            val n = minOf(MicYou.FRAME - pendN, end - o)
            System.arraycopy(s, o, pend, pendN, n)
            pendN += n
            o += n
            if (pendN == MicYou.FRAME) { sendFrame(pend); pendN = 0 }
        }
        // 顺带：每秒发 ping + 心跳超时判定（靠 send() 调用触发）
        val now = now()
        // Sends at most one ping per second, and only when send() is called.
        if (now - lastPingMs >= 1000) {
            lastPingMs = now
            runCatching { writeFrame(MicYouCodec.ping(now)) }
                .onFailure { close("发送 ping 失败：" + it.message) }
        }
        if (now - lastRxMs > HEARTBEAT_MS) close("心跳超时（5 s 没收到对方消息）")
    }

    private val wLock = Any()

    private fun sendFrame(f: ShortArray) {
        val pkt = MicYouCodec.audioPcm16(seq, f, 0, f.size, sessionId, now())
        // The sequence wraps from Int.MAX_VALUE to 0 instead of overflowing to a negative value.
        seq = if (seq == Int.MAX_VALUE) 0 else seq + 1
        try {
            if (tcpOnly) writeFrame(pkt)
            else {
                val d = MicYouCodec.udpDatagram(pkt)
                udp!!.send(DatagramPacket(d, d.size, udpAddr))
            }
            sentPackets++
            sentBytes += pkt.size + 8
            // A success resets the counter, so only 50 consecutive failures close the link.
            sendErrors = 0
        } catch (e: Throwable) {
            sendErrors++
            if (sendErrors >= 50) close("连续发送失败：" + e.message)
        }
    }

    fun close(reason: String = "已停止") {
        // Only the first close takes effect. Closing the socket unblocks the reader thread, which
        // then keeps this reason.
        if (closed) return
        closeReason = reason
        // closeReason is written before the volatile closed flag, so a thread that sees closed
        // also sees the reason.
        closed = true
        runCatching { sock?.close() }
        runCatching { udp?.close() }
        log("关闭：$reason")
    }

    companion object {
        const val HEARTBEAT_MS = 5000L
    }
}
