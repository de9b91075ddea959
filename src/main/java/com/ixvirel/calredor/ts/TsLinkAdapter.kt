package com.ixvirel.calredor.ts

import com.ixvirel.calredor.link.TsBridge
import java.util.concurrent.ConcurrentHashMap

/**
 * The device's side of the tailnet carrier: dials tailnet hosts through the [TsNode] and
 * exposes local ports on it.
 *
 * It owns only its own state -- the route cache and the ports it exposed.
 */
class TsLinkAdapter(
    val node: TsNode,
    private val running: () -> Boolean,
    private val ips: () -> List<String>,
    private val peers: () -> List<TsPeer>,
    private val log: (String) -> Unit = {},
) : TsBridge {

    /** Set by [clear]. After it, [expose] is refused and [route] hands out nothing. */
    @Volatile private var cleared = false

    override val enabled: Boolean get() = !cleared && running()

    override fun tailnetAddrs(): List<String> = if (enabled) ips() else emptyList()

    /** Expose [port] over the tailnet for TCP and UDP; false if the node refused. */
    override fun expose(port: Int): Boolean {
        if (cleared) return false
        if (!exposed.add(port)) return true
        var tcp = false
        return runCatching {
            node.expose(port, udp = false); tcp = true
            node.expose(port, udp = true)
        }.onFailure {
            exposed.remove(port)
            // Untracked from here on, so withdraw the TCP half now: nothing else would.
            if (tcp) runCatching { node.unexpose(port, false) }
            log("$port${it.message}")
        }.isSuccess
    }

    /** Withdraw a port this adapter exposed, for TCP and UDP. */
    override fun unexpose(port: Int) {
        if (exposed.remove(port)) {
            runCatching { node.unexpose(port, false) }
            runCatching { node.unexpose(port, true) }
        }
    }

    /** Routes already dialed, keyed by `host:port`. */
    private val routes = ConcurrentHashMap<String, TsBridge.Route>()

    /** Dial `(host, port)` for proxying; null for a non-tailnet host or a failed dial. */
    override fun route(host: String, port: Int): TsBridge.Route? {
        if (!enabled || !isTailnet(host, peers())) return null
        val key = "$host:$port"
        routes[key]?.let { return it }
        return runCatching {
            val tcp = node.dial(host, port, udp = false)
            // Best-effort: a failed UDP dial leaves a TCP-only route.
            val udp = runCatching { node.dial(host, port, udp = true) }.getOrNull()
            TsBridge.Route("127.0.0.1", tcp, udpHost = if (udp != null) "127.0.0.1" else null, udpPort = udp ?: 0)
                .also { routes[key] = it }
        }.onFailure { log("$host:$port 的本地代理建不起来：${it.message}") }.getOrNull()
    }

    /** Ports this adapter has exposed -- it asks before withdrawing one it never added. */
    private val exposed = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Undial every route this adapter opened and withdraw every port it exposed, then
     * refuse further work.
     */
    fun clear() {
        cleared = true
        for (route in routes.values) {
            runCatching { node.undial(route.tcpPort, false) }
            route.udpHost?.let { runCatching { node.undial(route.udpPort, true) } }
        }
        for (port in exposed) {
            runCatching { node.unexpose(port, false) }
            runCatching { node.unexpose(port, true) }
        }
        routes.clear()
        exposed.clear()
    }

    /** The ports this adapter still holds open. */
    fun exposedPorts(): Set<Int> = exposed.toSet()

    companion object {
        /** Is this proxy target a tailnet host? */
        fun isTailnet(host: String, peers: List<TsPeer> = emptyList()): Boolean {
            val normalized = host.trim().removePrefix("[").removeSuffix("]").lowercase()
            // Four numeric parts and three dots, with the first two in 100.64-100.127.
            val parts = normalized.split(*charArrayOf('.')).mapNotNull { it.toIntOrNull() }
            if (parts.size == 4 && normalized.count { it == '.' } == 3 &&
                parts[0] == 100 && parts[1] in 64 until 128) return true
            if (normalized.startsWith("fd7a:115c:a1e0")) return true
            if (normalized.endsWith(".ts.net") ||
                normalized.endsWith(".ts.net.")) return true
            return peers.any {
                it.name.equals(normalized, ignoreCase = true) ||
                    (it.dns.isNotEmpty() &&
                        it.dns.trimEnd(*charArrayOf('.')).equals(normalized.trimEnd(*charArrayOf('.')), ignoreCase = true))
            }
        }

        /**
         * A DNS label from a device name: lower-case letters, digits and hyphens, at most
         * 63 characters; [fallback] if nothing is left.
         */
        fun hostName(dev: String, fallback: String): String {
            val name = dev.lowercase()
                .map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
                .joinToString("")
                // Every other character became a hyphen; runs of them collapse to one.
                .replace(Regex("-+"), "-")
                .trim(*charArrayOf('-'))
                .take(63)
            return name.ifEmpty { fallback }
        }

        /** Tailnet peers as `(label, dialable host)` pairs; an IPv4 address preferred. */
        fun targets(peers: List<TsPeer>): List<Pair<String, String>> =
            peers
                // Online first; then by name.
                .sortedWith(compareByDescending<TsPeer> { it.online }.thenBy { it.name })
                .mapNotNull { peer ->
                    val host = peer.ips.firstOrNull { ':' !in it }
                        ?: peer.dns.trimEnd(*charArrayOf('.')).ifEmpty { null }
                        ?: peer.ips.firstOrNull()
                        ?: return@mapNotNull null
                    (peer.name.ifEmpty { host }) to host
                }
    }
}
