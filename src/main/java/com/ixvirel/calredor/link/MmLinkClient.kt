/*
 * Opens a client session in order: TCP connect, then handshake, then an optional UDP socket. When
 * the Tailscale plugin is enabled, its route replaces the target. Any failure closes the socket.
 * Protocol rejections are rethrown unchanged, and every other error is mapped by classify to a
 * numeric kind inside MmConnectFail.
 */
package com.ixvirel.calredor.link

import java.io.EOFException
import java.net.ConnectException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object MmLinkClient {
    /** 一次连接尝试：TCP 连上 → 握手 → 建 UDP。
     *  任一步失败即 close；协议级拒绝原样抛 [MmLinkException]，其余抛 [MmConnectFail]。 */
    fun connect(
        host: String,
        port: Int,
        cfg: MmLinkConfig,
        code: String,
        tcpOnly: Boolean,
        listener: MmSessionListener,
        log: (String) -> Unit = {},
        timeoutMs: Int = 3000,
        handshakeTimeoutMs: Int = 8000,
    ): MmSession {
        // The socket is created before the try block so that the catch block can close it on any
        // failure.
        val sock = Socket()
        // Stays 0 until connect returns. classify reads it to tell a failed dial apart from a
        // failed handshake.
        var stage = 0 // 0=TCP 连接 1=握手
        return try {
            sock.tcpNoDelay = true
            // Tailscale 插件启用时经其代理选路
            val tsRoute = runCatching {
                // Null when the plugin is disabled or route throws. Either way the connection
                // falls back to the given host and port.
                TsBridge.current.takeIf { it.enabled }?.route(host, port)
            }.getOrNull()
            val tcpTarget =
                if (tsRoute != null) {
                    val udp = tsRoute.udpHost?.let { "，UDP $it:${tsRoute.udpPort}" } ?: "，UDP 不转（音频走 TCP）"
                    log("经 Tailscale 插件代理：TCP ${tsRoute.tcpHost}:${tsRoute.tcpPort}$udp")
                    InetSocketAddress(tsRoute.tcpHost, tsRoute.tcpPort)
                } else {
                    InetSocketAddress(host, port)
                }
            // An unresolved name throws UnknownHostException here, and classify maps that to kind
            // 3.
            if (tcpTarget.isUnresolved) throw UnknownHostException(host)
            sock.connect(tcpTarget, timeoutMs)
            stage = 1
            log("TCP 已连上 ${tcpTarget.address.hostAddress}:${tcpTarget.port}（本机 ${sock.localAddress.hostAddress}），开始握手")
            // The read timeout covers the handshake. A stalled peer therefore raises
            // SocketTimeoutException at stage 1, which classify maps to kind 4.
            sock.soTimeout = handshakeTimeoutMs
            // && binds tighter than ||. So this is true when tcpOnly is set, or when a proxy route
            // exists but has no udpHost.
            val capsOnly = tcpOnly || tsRoute?.udpHost == null && tsRoute != null
            val session =
                MmHandshake.client(sock, cfg, code, capsOnly, listener, log)
            // 走 UDP 时建 socket 并尽量加大收发缓冲；设置失败则沿用系统默认
            val udp = if (capsOnly) null else DatagramSocket().apply {
                runCatching { sendBufferSize = 256 * 1024; receiveBufferSize = 256 * 1024 }
            }
            // The UDP target is the proxy's UDP endpoint if one is given. Otherwise it is the TCP
            // peer's address combined with the original port, not the proxied one.
            session.start(
                udp,
                tsRoute?.udpHost?.let { InetSocketAddress(it, tsRoute.udpPort) }
                    ?: InetSocketAddress(sock.inetAddress, port),
            )
            session
        } catch (e: Throwable) {
            runCatching { sock.close() }
            if (e is MmLinkException) {
                log("连接 $host:$port 失败（协议，错误码 ${e.code}）：${e.message}")
                throw e
            }
            val kind = classify(e, stage)
            val detail = MmNet.failText(kind, host, port).let {
                // Only kind 9, the unmatched case, appends the exception message or class name to
                // the generic text.
                if (kind == 9) "$it：${e.message ?: e.javaClass.simpleName}" else it
            }
            log("连接 $host:$port 失败（${if (stage == 0) "TCP 连接" else "握手"}阶段，${e.javaClass.simpleName}: ${e.message}）→ $detail")
            throw MmConnectFail(kind, stage, detail, e)
        }
    }

    /**
     * The first matching branch wins, so order matters. A SocketTimeoutException at stage 1 gives
     * 4, not 1. A ConnectException saying "refused" gives 2. An unmatched ConnectException gives
     * 2. An unmatched error gives 5 at stage 1 and 9 at stage 0.
     */
    fun classify(t: Throwable, stage: Int): Int {
        val m = (t.message ?: "").lowercase()
        return when {
            t is MmConnectFail -> t.kind
            stage == 1 && t is SocketTimeoutException -> 4
            stage == 1 && (t is EOFException || t is SocketException) -> 5
            t is SocketTimeoutException ||
                m.contains("timed out") ||
                m.contains("etimedout") -> 1
            t is ConnectException &&
                (m.contains("refused") || m.contains("econnrefused")) -> 2
            t is NoRouteToHostException ||
                t is UnknownHostException ||
                m.contains("unreachable") ||
                m.contains("no route") ||
                m.contains("enetunreach") ||
                m.contains("ehostunreach") -> 3
            t is ConnectException -> 2
            stage == 1 -> 5
            else -> 9
        }
    }
}
