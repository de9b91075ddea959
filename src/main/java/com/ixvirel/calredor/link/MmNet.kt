/*
 * Classifies local network interfaces and addresses for the sender view, and parses and ranks host
 * strings typed or scanned by the user. localAddrs scans the system interfaces, runs each address
 * through kindOf to get a category and VPN brand, and appends any tailnet addresses reported by
 * TsBridge. tunnelOf uses that address list, or a snapshot passed in by the caller, to find which
 * tunnel carries a socket. orderHosts, parseHostPort and looksRemote work only on strings.
 * failText turns the F_ probe-failure codes into a one-line message.
 */
package com.ixvirel.calredor.link

import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface

object MmNet {

    /**
     * Writes two lowercase hex digits per byte, with negative bytes shown in their unsigned form,
     * so [0x0a, -1] gives "0aff".
     */
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    // 接口/显示名 → (大类, VPN品牌)
    private val VPN_DISPLAY = listOf(
        "easytier" to "EasyTier", "zerotier" to "ZeroTier", "tailscale" to "Tailscale",
        "wireguard" to "WireGuard", "wintun" to "", "openvpn" to "", "tap-windows" to "",
        "radmin" to "", "hamachi" to "", "sakura" to "", "vpn" to ""
    )

    // 发送区"连接方式"判定
    fun kindOf(iface: String, ip: String, display: String = "", p2p: Boolean = false): Pair<String, String> {
        val nm = iface.lowercase()
        val disp = display.lowercase()
        // Matches by substring against both the display name and the interface name. The first
        // entry in list order wins, so "vpn" only matches when no more specific name does.
        val br = VPN_DISPLAY.find { disp.contains(it.first) || nm.contains(it.first) }
        val vpn = when {
            nm.startsWith("tailscale") || (nm.startsWith("utun") && ip.startsWith("100.")) || isCgnat(ip) -> "Tailscale"
            ip.lowercase().startsWith("fd7a:115c:a1e0") -> "Tailscale"
            nm.startsWith("zt") -> "ZeroTier"
            // The regex has to match the whole name, so "et0" counts as EasyTier but "eth0" does
            // not, and "eth0" later falls through to ethernet.
            Regex("et\\d*").matches(nm) || nm.contains("easytier") || ip.startsWith("10.144.144.") -> "EasyTier"
            else -> br?.second ?: ""
        }
        // Entries with an empty brand, such as "wintun", leave vpn empty. They still return
        // ("vpn", "") on the next check, because br is not null.
        if (vpn.isNotEmpty()) return "vpn" to vpn
        if (br != null || nm.startsWith("tun") || nm.startsWith("tap") || nm.startsWith("ppp") || nm.startsWith("wg") ||
            nm.startsWith("ipsec") || nm.startsWith("utun") || nm.startsWith("iftype53")) return "vpn" to ""  // 未知品牌隧道
        // 点对点接口只归类蜂窝，其余不归入下列大类
        if (p2p && !(nm.startsWith("rmnet") || nm.startsWith("ccmni") || nm.startsWith("pdp") || nm.startsWith("v4-rmnet"))) return "vpn" to ""
        val kind = when {
            (nm.startsWith("wlan") && nm != "wlan1") || nm.startsWith("wifi") -> "wifi"
            nm.startsWith("ap") || nm.startsWith("swlan") || nm == "wlan1" || nm.startsWith("softap") -> "hotspot"
            nm.startsWith("rndis") || nm.startsWith("usb") || nm.startsWith("ncm") -> "usb"
            nm.startsWith("eth") || nm.startsWith("en") -> "ethernet"
            nm.startsWith("rmnet") || nm.startsWith("ccmni") || nm.startsWith("pdp") || nm.startsWith("v4-rmnet") -> "cellular"
            else -> "other"                                                     // 完整性（p2p 已提前 return）
        }
        return kind to ""
    }

    fun isCgnat(ip: String): Boolean {          // 100.64/10 网段
        val p = ip.split(*charArrayOf('.'))
        return p.size == 4 && p[0] == "100" && (p[1].toIntOrNull() ?: -1) in 64..127
    }

    fun isTailnet6(ip: String) = ip.lowercase().startsWith("fd7a:115c:a1e0")

    // 隧道品牌归因：按对端地址或本端套接地址所在接口判定
    fun tunnelOf(peer: InetAddress?, local: InetAddress?, addrs: List<LocalAddr>? = null, tsPlugin: Boolean = TsBridge.current.enabled): String {
        // Removes an IPv6 zone suffix such as "%wlan0" before the prefix checks. A null peer or
        // null address gives "".
        val ip = peer?.hostAddress?.substringBefore('%') ?: return ""
        if (isCgnat(ip) || isTailnet6(ip)) return "Tailscale"
        // A loopback peer counts as Tailscale only when the Tailscale plugin flag is on.
        if (peer!!.isLoopbackAddress) return if (tsPlugin) "Tailscale" else ""
        val me = local?.hostAddress?.substringBefore('%') ?: return ""
        // 套接地址匹配 → 用调用方快照或现取
        return (addrs ?: localAddrs()).firstOrNull { it.ip.equals(me, true) }?.let {
            if (it.kind == "vpn") it.vpn.ifEmpty { "VPN" } else ""
        } ?: ""
    }

    // 本机地址排序：wifi→hotspot→usb→eth→vpn→other，同组按 iface 名
    private fun kindRank(k: String) = when (k) {
        "wifi" -> 0; "hotspot" -> 1; "usb" -> 2; "ethernet" -> 3
        "vpn" -> 4; "other" -> 5; else -> 6
    }

    /**
     * kind is one of the category strings from kindOf, and vpn is the brand, which may be empty.
     */
    data class LocalAddr(val iface: String, val ip: String, val kind: String, val vpn: String, val v6: Boolean)

    // 扫已启用、非回环接口上的非回环/非链路本地/非通配/非组播地址，并并入 tailnet 地址
    fun localAddrs(includeV6: Boolean = true): List<LocalAddr> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .flatMap { ni ->
                ni.inetAddresses.toList().mapNotNull { a ->
                    if (a.isLoopbackAddress || a.isLinkLocalAddress || a.isAnyLocalAddress || a.isMulticastAddress) return@mapNotNull null
                    val v6 = a is Inet6Address
                    if (v6 && !includeV6) return@mapNotNull null
                    val ip = a.hostAddress?.substringBefore('%') ?: return@mapNotNull null
                    // Addresses beginning with "192.0.0." are dropped from the list.
                    if (ip.startsWith("192.0.0.")) return@mapNotNull null
                    val (k, v) = kindOf(ni.name, ip, runCatching { ni.displayName ?: "" }.getOrDefault(""),
                        runCatching { ni.isPointToPoint }.getOrDefault(false))
                    LocalAddr(ni.name, ip, k, v, v6)
                }
            }
            .let { base ->
                val tn = TsBridge.current.tailnetAddrs().filter { tip -> base.none { it.ip == tip } }
                    .map { tip -> LocalAddr("tailscale", tip, "vpn", "Tailscale", ':' in tip) }
                base + tn
            }
            .distinctBy { it.ip }
            .sortedWith(compareBy({ it.v6 }, { kindRank(it.kind) }, { it.iface }))   // v6 靠后
    }.getOrDefault(emptyList())

    // ── 发送区：本机地址前三段 ∩ 主机前三段 → 可路由排序 ──

    private fun firstThree(ip: String): String? = ip.split(*charArrayOf('.')).let {
        if (it.size == 4) it.take(3).joinToString(".") else null
    }

    // 稳定排序：同级保原序。rank: 0=与本机共段
    //   1=私网 2=公网/域名/CGNAT 3=IPv6
    fun orderHosts(hosts: List<String>, local: List<String>): List<String> {
        // Builds the set of three-octet prefixes of the local IPv4 addresses. IPv6 and malformed
        // local addresses give null and are ignored.
        val pfx = local.mapNotNull { firstThree(it) }.toSet()
        fun rank(h: String): Int {
            if (':' in h) return 3
            val p = firstThree(h)
            return if (p != null && p in pfx) 0 else if (!looksRemote(h)) 1 else 2
        }
        return hosts.distinct().withIndex().sortedWith(compareBy({ rank(it.value) }, { it.index })).map { it.value }
    }

    // ── 入口健壮性：纯逻辑 ──

    // 粘贴/扫码输入 → (host, port)。容忍：前后空白、"[v6]:port"、http(s)/calredor 前缀
    // 裸 v6(冒号≥2) 整体作 host；裸 v4 用 lastIndexOf(':')
    fun parseHostPort(input: String, defPort: Int): Pair<String, Int>? {
        val s = input.trim().removePrefix("http://").removePrefix("https://").removePrefix("calredor://").trimEnd(*charArrayOf('/'))
        if (s.isEmpty()) return null
        if (s.startsWith("[")) {
            val rb = s.indexOf(']')
            // Rejects "[]" and a missing "]", since both need at least one character between the
            // brackets.
            if (rb < 2) return null
            val rest = s.substring(rb + 1)
            // For "[fd::1]:8000" the rest is ":8000", giving ("fd::1", 8000). A bare "[fd::1]"
            // takes defPort, and "[fd::1]x" gives null.
            val port = if (rest.isEmpty()) defPort else if (!rest.startsWith(":")) return null else rest.substring(1).toIntOrNull() ?: return null
            return if (port in 1..65535) s.substring(1, rb) to port else null
        }
        if (s.count { it == ':' } >= 2) return s to defPort          // 裸 v6：可能压段(fd::8000)，无法安全剥端口
        val c = s.lastIndexOf(':')
        if (c < 0) return s to defPort
        val port = s.substring(c + 1).toIntOrNull() ?: return null
        // "host:" fails on the empty port text, and ":80" fails on the empty host. Both return
        // null rather than falling back to defPort.
        if (s.substring(0, c).isEmpty() || port !in 1..65535) return null
        return s.substring(0, c) to port
    }

    // "像公网/域名"（非局域网、非回环）——发送区排序用
    fun looksRemote(host: String): Boolean {
        if (host == "127.0.0.1" || host == "localhost") return false
        // IPv6 hosts count as remote unless they begin with "fd".
        if (':' in host) return !host.lowercase().startsWith("fd")
        val o = host.split(*charArrayOf('.')).mapNotNull { it.toIntOrNull() }
        // Anything that does not parse as exactly four numeric octets, such as a hostname, is
        // treated as remote.
        if (o.size != 4) return true                                         // 域名
        if (o[0] == 192 && o[1] == 168 || (o[0] == 172 && o[1] in 16..31)) return false
        if (o[0] == 10) return host.startsWith("")
        return true
    }

    // 探针失败按原因区分（对方没开接收 / 端口错 / 地址或网络错）——各给各的下一步
    const val F_TIMEOUT = 1           // 无响应：目标 IP 不可达——对方没开接收、防火墙拦截、或 VPN/打洞没通
    const val F_REFUSED = 2           // 拒绝：IP 在线但端口没人监听——对方没打开接收
    const val F_UNREACHABLE = 3       // 网络不可达：地址本身就路由不到——地址错 / 不在同网 / VPN 没连上
    const val F_HS_TIMEOUT = 4       // 连上但握手没响应
    const val F_CLOSED = 5        // 连上但被对端关闭
    const val F_OTHER = 9

    // 失败摘要尾一行：把 host:port + 原因 + 下一步说人话
    fun failText(kind: Int, host: String, port: Int) = when (kind) {
        // Each known code gives its own cause and next-step hint, and unlisted codes such as
        // F_OTHER give an empty string.
        F_TIMEOUT -> "$host:$port 没有响应（对方没开接收、防火墙拦截，或 VPN/打洞还没通）"
        F_REFUSED -> "$host 在线，但端口 $port 没在监听（对方没打开「接收」或协议选错）"
        F_UNREACHABLE -> "$host（地址写错、不在同一网络，或 VPN 没连上）"
        F_HS_TIMEOUT -> "$host:$port"
        F_CLOSED -> ""
        else -> ""
    }
}
