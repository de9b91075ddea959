/*
 * Receives audio from a single sender. start binds a TCP listener and a UDP socket at an offset
 * port, then starts an accept thread and a UDP thread. Each accepted socket gets its own thread,
 * which does the handshake, reads a first framed message that may bind a session, and installs
 * itself as cur under rxLock. Any earlier connection is closed at that point. Audio from TCP
 * frames and UDP datagrams both goes through onAudio, which validates it, checks the session and
 * ownership, counts it, converts it and pushes it through the reorder buffer to onPcm. A
 * per-connection thread sends pings and stats until alive or running turns false.
 */
package com.ixvirel.calredor.link

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress

/**
 * 接收 MicYou 发送端的音频：TCP 握手后按帧收消息，音频可走 TCP 或 UDP（端口 +1）。
 * 单客户端，新连接接管旧连接。
 */
class MicYouServer(
  private val port: Int = MicYou.DEFAULT_PORT,
  private val onPcm: (ShortArray) -> Unit,                  // 解出来的 48kHz mono
  private val onPeer: (ip: String?, kind: String) -> Unit,  // ip=null 表示断开
  private val log: (String) -> Unit = {},
  private val bufMs: () -> Int = { 0 },                // 本端缓冲时长（ms），随 stats 发给发送端
) {
  private var server: ServerSocket? = null
  private var udp: DatagramSocket? = null
  // Every loop checks this flag. start sets it only after both sockets are bound. stop clears it
  // first, so errors caused by closing the sockets are not logged.
  @Volatile var running = false
    private set

  // boundSession starts as the connect message's sessionId. When bound is false, the first
  // accepted audio packet overwrites it.
  private class Conn(val s: Socket, val peerIp: InetAddress, val sessionId: Long,
                     val bound: Boolean, val transport: String /* 客户端声明的承载方式（小写） */) {
    @Volatile var alive = true
    @Volatile var rttMs = -1
    @Volatile var boundSession = sessionId
    @Volatile var isBound = bound
    val out: OutputStream = s.getOutputStream()
    /**
     * The frame is built outside the lock. Writing under the Conn monitor stops the ping thread
     * and pong replies from interleaving bytes on the stream.
     */
    fun write(p: ByteArray) { val f = MicYouCodec.tcpFrame(p); synchronized(this) { out.write(f); out.flush() } }
    /**
     * Closing the socket makes the handler's blocked readFully throw, so its finally block
     * releases cur.
     */
    fun close() { alive = false; runCatching { s.close() } }
  }
  // cur is replaced or cleared only under rxLock. rttMs, peer, transport and udpLoop read it
  // without the lock and may see a stale value.
  @Volatile private var cur: Conn? = null

  // 重排 + 丢包统计
  private val reorder = SeqReorder<ShortArray>()
  val lost: Long get() = reorder.lost
  val late: Long get() = reorder.late
  val reordered: Long get() = reorder.reordered
  @Volatile var packets = 0L; private set
  @Volatile var bytes = 0L; private set

  /** 包间抖动估计 */
  private val jitter = JitterMeter()
  val jitterMs: Float get() = jitter.jitterMs

  @Volatile var lastAudioMs = 0L; private set

  /** 非 PCM 编码包计数 */
  @Volatile var opusPackets = 0L; private set
  @Volatile var rejected = 0L; private set   // 校验/来源/会话不符或无法转换的拒收包

  // 单客户端：新连接接管
  private val rxLock = Any()
  val rttMs: Int get() = cur?.rttMs ?: -1
  val peer: String? get() = cur?.peerIp?.hostAddress
  /** 当前客户端声明的承载方式；无连接时为空串。 */
  val transport: String get() = cur?.transport ?: ""

  @Throws(IOException::class)
  fun start() {
    val ss = ServerSocket()
    try {
      ss.reuseAddress = true
      ss.bind(InetSocketAddress(port))
    } catch (t: Throwable) { runCatching { ss.close() }; throw t }
    server = ss
    val boundTcp = ss.localPort
    // Binding port 0 gives an ephemeral localPort, so a port of 0 is refused here.
    if (boundTcp != port) {
      runCatching { ss.close() }
      throw IllegalStateException("TCP 端口 $port 绑定异常")
    }
    val du = try {
      DatagramSocket(null as SocketAddress?).also {
        it.reuseAddress = true
        // Enlarging the receive buffer is best effort, and a failure there does not abort start.
        it.bind(InetSocketAddress(port + MicYou.UDP_PORT_OFFSET)); try { it.receiveBufferSize = 256 * 1024 } catch (_: Throwable) {}
      }
    } catch (t: Throwable) { try { ss.close() } catch (_: Throwable) {} ; throw t }
    udp = du; running = true
    Thread({ acceptLoop(ss) }, "link-rx-accept").apply { isDaemon = true }.start()
    Thread({ udpLoop(du) }, "link-rx-udp").apply { isDaemon = true }.start()
    log("监听 TCP $port / UDP ${port + MicYou.UDP_PORT_OFFSET}")
  }

  fun stop() {
    running = false
    // cur is taken and cleared in one locked step. The handler's finally then sees a mismatch and
    // does not call onPeer a second time.
    val c = synchronized(rxLock) { cur.also { cur = null } }
    c?.close()
    if (c != null) onPeer(null, "已停止")
    try { server?.close() } catch (_: Throwable) {}
    try { udp?.close() } catch (_: Throwable) {}
  }

  private fun acceptLoop(ss: ServerSocket) {
    while (running) {
      val s = try { ss.accept() } catch (t: Throwable) {
        // Any accept error ends the loop, including the one caused by stop closing ss.
        if (running) log("accept 失败：${t.message}"); return
      }
      Thread({ handle(s) }, "link-rx-conn").apply { isDaemon = true }.start()
    }
  }

  private fun handle(socket: Socket) {
    val peerIp = socket.inetAddress
    try {
      socket.tcpNoDelay = true
      socket.soTimeout = 5000  // 握手阶段
      val din = DataInputStream(socket.getInputStream())
      // 握手：客户端发 12 字节串，服务端回 12 字节串
      val greet = ByteArray(12); din.readFully(greet)
      val gs = String(greet, Charsets.US_ASCII)
      if (gs != MicYou.HANDSHAKE_CLIENT) { log("拒绝 ${peerIp.hostAddress}：握手串不对"); socket.close(); return }
      val out = socket.getOutputStream()
      out.write(MicYou.HANDSHAKE_SERVER.toByteArray(Charsets.US_ASCII)); out.flush()
      // From here on, each frame must arrive within 10 s or readFully throws and the connection
      // ends.
      socket.soTimeout = 10000
      // 第一条消息：带 connect 时用于会话绑定
      val h = ByteArray(8); din.readFully(h)
      val len = MicYouCodec.tcpHeaderLen(h)
      val pl = readPayload(din, len)
      val first = MicYouCodec.decode(pl)
      // A first message without connect gives session 0 and leaves the connection unbound. The
      // first audio packet with seq 0..4 then picks the session.
      val sess = first.connect?.sessionId ?: 0L
      val bound = first.connect != null
      val tpt = first.connect?.transport?.lowercase() ?: ""   // 客户端声明的承载，缺省为空串
      val conn = Conn(socket, peerIp, sess, bound, tpt)
      synchronized(rxLock) {
        val old = cur
        if (old != null) { log("新连接接管旧连接 ${old.peerIp.hostAddress}"); old.close() }
        cur = conn
        // Resetting here keeps sequence and jitter state from the old sender out of the new
        // stream.
        reorder.reset(); jitter.reset()
      }
      log("握手成功 ${peerIp.hostAddress} 平台=${first.connect?.platform?.ifEmpty { "?" } ?: "旧版"} 传输=${conn.transport.ifEmpty { "both" }} 会话=${conn.sessionId}")
      onPeer(peerIp.hostAddress, "")
      // This runs after cur is set, so audio in the first message passes the ownership check.
      handleMsg(conn, first)

      // ping 线程：每 0.5s 发 ping，每 1s 发一次统计
      var statsTick = 0
      Thread({
        while (conn.alive && running) {
          try { Thread.sleep(500) } catch (_: InterruptedException) { return@Thread }
          try {
            conn.write(MicYouCodec.ping(now())); statsTick++
            if (statsTick % 2 == 0) {
              // With packets 90 and lost 10, the loss ratio is 0.1. The reported buffer is bufMs
              // plus half the RTT, so 40 ms and an RTT of 30 give 55. An unknown RTT of -1 counts
              // as 0.
              val tot = packets + lost
              val lr = if (tot > 0) (lost.toFloat() / tot) else 0f
              conn.write(MicYouCodec.stats(conn.rttMs.coerceAtLeast(0),
                jitterMs, lr,
                bufMs() + conn.rttMs.coerceAtLeast(0) / 2))
            }
          } catch (_: Throwable) { conn.close() }
        }
      }, "link-rx-ping").apply { isDaemon = true }.start()

      // 主循环：读帧
      while (conn.alive && running) {
        din.readFully(h)
        val L = MicYouCodec.tcpHeaderLen(h)
        val p = readPayload(din, L)
        handleMsg(conn, MicYouCodec.decode(p))
      }
    } catch (t: Throwable) {
      // A connection that was taken over ends without logging.
      if (running && cur?.s === socket) log("连接 ${peerIp.hostAddress} 结束：${t.message ?: t.javaClass.simpleName}")
    } finally {
      runCatching { socket.close() }
      // Only the connection that still owns cur clears it and reports the disconnect.
      val mine = synchronized(rxLock) { if (cur?.s === socket) { cur = null; true } else false }
      if (mine) onPeer(null, if (running) "发送端断开" else "已停止")
    }
  }

  /** 按头部给出的长度读取帧体；内存随实际收到的字节增长，而不是按头部声明一次性分配。 */
  private fun readPayload(din: DataInputStream, len: Int): ByteArray {
    if (len < 0) throw IOException("帧长度无效：$len")
    val chunk = 64 * 1024
    // Larger payloads are copied in 64 KiB steps. For example, a length of 200000 reads three
    // chunks of 65536 and then 3392 bytes.
    if (len <= chunk) { val p = ByteArray(len); din.readFully(p); return p }
    val bo = ByteArrayOutputStream(chunk)
    val tmp = ByteArray(chunk)
    var left = len
    while (left > 0) {
      val n = minOf(left, tmp.size)
      din.readFully(tmp, 0, n)
      bo.write(tmp, 0, n)
      left -= n
    }
    return bo.toByteArray()
  }

  private fun handleMsg(c: Conn, w: Wrapper) {
    w.ping?.let { try { c.write(MicYouCodec.pong(it)) } catch (_: Throwable) {} }
    // The pong echoes our timestamp, so now minus that value is the RTT. Negative results are
    // ignored.
    w.pong?.let { val rtt = (now() - it).toInt(); if (rtt >= 0) c.rttMs = rtt }
    w.audio?.let { onAudio(c, c.peerIp, it, viaTcp = true) }
  }

  private fun udpLoop(us: DatagramSocket) {
    val buf = ByteArray(65535); val dp = DatagramPacket(buf, buf.size)
    while (running) {
      try {
        // Setting the data again restores the packet length to the full buffer, which the previous
        // receive had shrunk.
        dp.data = buf; us.receive(dp)
        val range = MicYouCodec.udpPayload(buf, dp.length) ?: continue
        // Malformed datagrams are skipped silently, and they are not counted in rejected.
        val w = runCatching { MicYouCodec.decode(buf, range[0], range[1]) }.getOrNull() ?: continue
        // UDP audio is dropped while no connection is current.
        w.audio?.let { cur?.let { c -> onAudio(c, dp.address, it, viaTcp = false) } }
      } catch (t: Throwable) {
        if (running) log("UDP 接收出错：${t.message}")
      }
    }
  }

  private fun onAudio(c: Conn, from: InetAddress, a: AudioPkt, viaTcp: Boolean) {
    synchronized(rxLock) {
      if (!MicYouCodec.valid(a)) { rejected++; return }          // 校验不通过
      // Only the address is compared, so any port on the peer's host passes.
      if (!viaTcp && from != c.peerIp) { rejected++; return } // UDP 粗源校验
      // 会话绑定：首包锁定，之后不符拒收；首包 seq 必须 ∈[0,5)
      if (c.isBound) {
        if (a.sessionId != c.boundSession) { rejected++; return }
      } else {
        // While unbound, a packet with seq 3 binds the session, but one with seq 7 is rejected.
        if (a.seq < 0 || a.seq >= 5) { rejected++; return }
        c.boundSession = a.sessionId; c.isBound = true
      }
      // FEC packets can still bind the session above, but they are not counted.
      if (a.isFec) return                                       // FEC 包不处理
      if (cur !== c) return                                   // 被新连接接管了，丢
      packets++; bytes += a.buffer.size.toLong()
      val t = now()
      lastAudioMs = t
      // Non-PCM packets still update packets, bytes and lastAudioMs, but they never reach onPcm.
      if (a.codec != MicYou.CODEC_PCM) { opusPackets++; return }             // 非 PCM 只计数
      val pcm = MicYouCodec.toMono48k(a) ?: run { rejected++; return }
      // Duration in ms is samples × 1000 / SR. If SR is 48000, 960 samples give 20 ms.
      jitter.observe(t, a.timestamp, pcm.size * 1000 / MicYou.SR)
      // onPcm runs on the TCP or UDP receive thread while rxLock is held.
      reorder.push(a.seq, pcm, onPcm)
    }
  }
}
