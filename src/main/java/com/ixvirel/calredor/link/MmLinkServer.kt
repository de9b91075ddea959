/*
 * Accepts link connections on one port over both TCP and UDP. Each accepted TCP socket gets its
 * own thread that runs the server handshake with the pairing code and registers the resulting
 * session under a random connection id. The newest session becomes `current` and closes the one
 * before it. Datagrams on the same port are routed to a session by the connection id read from
 * each packet. `start` must run before `stop`. Repeated pairing-code failures lock out new
 * handshakes for a while.
 */
package com.ixvirel.calredor.link

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class MmLinkServer(
    private val port: Int,
    private val cfg: MmLinkConfig,
    private val code: () -> String,
    private val listenerFor: () -> MmSessionListener,
    private val onSession: (MmSession) -> Unit,
    private val log: (String) -> Unit = {},
) {
    @Volatile var running = false
        private set
    private var ss: ServerSocket? = null
    private var us: DatagramSocket? = null
    // Connection id → session. `handle` adds entries, each session's reaper thread removes its
    // own, and `udpLoop` looks datagrams up here.
    private val byConn = ConcurrentHashMap<Int, MmSession>()
    @Volatile var current: MmSession? = null
        private set
    private val rnd = SecureRandom()

    // 配对码错误 5 次锁定 60 秒
    private var badCount = 0
    // Epoch-millis deadline compared with `nowMs()`; `badCount` is only touched inside
    // `synchronized` on this server.
    @Volatile private var lockUntil = 0L

    /** 仅测试钩子：丢弃全部入站 UDP（模拟 UDP 阻断） */
    @Volatile internal var testDropUdp = false

    /** 实际监听端口（port=0 时为系统分配的可用端口） */
    val boundPort: Int get() = ss?.localPort ?: port

    fun start() {
        // 同端口双 socket（TCP 直连接收 + UDP 接收）
        // 绑定所有网卡，不锁死 Wi-Fi IP
        val s = ServerSocket().apply {
            // On a failed bind the socket is closed before rethrowing, so a failed `start` leaves
            // no open socket.
            try { reuseAddress = true; bind(InetSocketAddress(port)) } catch (e: Throwable) { runCatching { close() }; throw e }
        }
        ss = s
        // port=0 时由系统分配可用端口，UDP 须绑同一端口
        val u = try {
            DatagramSocket(null).apply {
                reuseAddress = true
                // Binding to the TCP socket's actual port means that with port 0 both sockets
                // share the port the system picked.
                bind(InetSocketAddress(s.localPort))
                runCatching { receiveBufferSize = 256 * 1024; sendBufferSize = 256 * 1024 }
            }
        } catch (e: Throwable) {
            runCatching { s.close() }
            throw e
        }
        us = u
        // Set before the loop threads start, because both loops exit as soon as `running` is
        // false.
        running = true
        // 开了 Tailscale 插件则把 TCP 端口暴露到 tailnet
        runCatching {
            val ts = TsBridge.current.takeIf { it.enabled }
            if (ts?.expose(s.localPort) == true)
                log("Tailscale 插件：端口 ${s.localPort} 已暴露到 tailnet")
        }
        Thread({ acceptLoop(s) }, "mml-accept").apply { isDaemon = true }.start()
        Thread({ udpLoop(u) }, "mml-sudp").apply { isDaemon = true }.start()
        val hosts = MmNet.localAddrs().joinToString {
            "${it.ip}（${it.iface}${if (it.vpn.isNotEmpty()) " ${it.vpn}" else ""}）"
        }
        log("监听 TCP/UDP ${s.localPort}（所有网卡）本机地址：${hosts.ifEmpty { "无" }}")
    }

    fun stop() {
        // Cleared first, so the exceptions thrown when the sockets close below end the loops
        // without being logged as errors.
        running = false
        // 关闭 tailnet 暴露，避免关闭后残留监听
        runCatching { TsBridge.current.takeIf { it.enabled }?.unexpose(boundPort) }
        current?.close("接收端已关闭")
        current = null
        runCatching { ss?.close() }
        runCatching { us?.close() }
        byConn.clear()
    }

    private fun acceptLoop(s: ServerSocket) {
        while (running) {
            val c = try {
                s.accept()
            } catch (e: Throwable) {
                if (running) log("accept 失败：${e.message}")
                return
            }
            // 每连接独立线程握手，慢握手不阻塞下一连接的 accept
            Thread({ handle(c) }, "mml-hs").apply { isDaemon = true }.start()
        }
    }

    private fun handle(c: Socket) {
        runCatching {
            c.tcpNoDelay = true
            c.soTimeout = 10000
            // The lockout is checked before any handshake work, so a locked-out peer only gets an
            // `E_BUSY` error frame and is disconnected.
            if (nowMs() < lockUntil) {
                runCatching { c.getOutputStream().write(MmWire.error(MmLink.E_BUSY, "配对码错误次数过多，请 1 分钟后再试")) }
                c.close(); return
            }
            var conn = 0
            // Draws random ids until one is nonzero and not already registered.
            do { conn = rnd.nextInt() } while (conn == 0 || byConn.containsKey(conn))
            val sess = try {
                MmHandshake.server(c, cfg, code(), conn, listenerFor(), log)
            } catch (e: MmLinkException) {
                // 错误码 2：配对码错误
                if (e.code == 2) synchronized(this@MmLinkServer) {
                    // Example: the fifth consecutive code error raises the count to 5, sets a lock
                    // 60 000 ms ahead and resets the count to 0.
                    if (++badCount >= 5) { lockUntil = nowMs() + 60_000; badCount = 0
                        log("配对码连续错误 5 次，锁定 60 秒") }
                }
                throw e
            }
            // Any successful handshake resets the count, so only consecutive failures lead to the
            // lock.
            synchronized(this@MmLinkServer) { badCount = 0 }
            current?.let { old -> log("新连接接管旧连接 ${old.peerName}"); old.close("被新连接接管") }
            byConn[conn] = sess; current = sess
            sess.udp = us
            sess.start(null, null)
            onSession(sess)
            // The reaper polls every 500 ms until the session closes, then unregisters it. It
            // clears `current` only if no newer session has replaced it.
            Thread({
                while (!sess.closed) try { Thread.sleep(500) } catch (e: InterruptedException) { break }
                byConn.remove(conn)
                if (current === sess) current = null
            }, "mml-reap").apply { isDaemon = true }.start()
        }.onFailure { e ->
            log("连接 ${c.inetAddress.hostAddress} 握手失败：${e.message ?: e.javaClass.simpleName}")
            runCatching { c.close() }
        }
    }

    private fun udpLoop(u: DatagramSocket) {
        val buf = ByteArray(2048)
        val pkt = DatagramPacket(buf, buf.size)
        while (running) {
            try {
                // `setData` restores the full buffer length, because `receive` shrinks the packet
                // length to the size of the last datagram.
                pkt.setData(buf)
                u.receive(pkt)
                if (testDropUdp) continue // 模拟 UDP 阻断
                // Datagrams that fail the peek or carry an unknown connection id are silently
                // dropped.
                val pc = MmWire.udpPeek(buf, pkt.length) ?: continue
                val sess = byConn[pc.second] ?: continue
                sess.onDatagram(buf, pkt.length, pkt.socketAddress)
            } catch (e: Throwable) { if (running) log("UDP 接收出错：${e.message}") }
        }
    }
}
