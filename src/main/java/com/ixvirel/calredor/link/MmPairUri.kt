package com.ixvirel.calredor.link

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Parses & builds the `calredor://link?...` pairing URI, which carries a
 * host's connection details in one scan/tap.
 *
 *   calredor://link?h=<hosts,comma-sep>&p=<port>&c=<code>&id=<hostId>&n=<name>
 *
 * `id` is an optional 32-hex host fingerprint.
 */
data class MmPairUri(
    val hosts: List<String>,
    val port: Int,
    val code: String,
    val id: String,
    val name: String,
) {
    /** Full URI (manual / in-app use). */
    fun encode(): String {
        val h = hosts.joinToString(",").enc()
        return "${PREFIX}h=$h&p=$port&c=$code&id=${id.enc()}&n=${name.enc()}"
    }

    /**
     * Size-minimised URI for a **QR code**. Keeps only hosts, port and code
     * and drops `id` and `n`. Prefers hosts without ':' and caps their number;
     * the port is left out when it is the default.
     */
    fun encodeQr(maxHosts: Int = 4): String {
        // Hosts with ':' are IPv6 literals and are used only when no other host exists, since they
        // are the longest to carry.
        val lan = hosts.filter { it.isNotEmpty() && !it.contains(':') } // skip pure-IPv6
        val use = (lan.ifEmpty { hosts }).take(maxHosts)
        // Hostnames stay raw; only encode a value if it has something unsafe.
        val safe = use.all { h -> h.none { !(it.isLetterOrDigit() || it == '.' || it == '-') || it.code >= 128 } }
        val h = if (safe) use.joinToString(",") else use.joinToString(",").enc()
        // The port is left out only when it equals the value parse falls back to, so the port
        // still survives a round trip.
        val p = if (port != MmLink.DEFAULT_PORT) "&p=$port" else ""
        return "${PREFIX}h=$h$p&c=$code"
    }

    private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")

    companion object {
        const val PREFIX = "calredor://link?"

        /** Parse a pairing URI; returns null if [text] is not a valid one. */
        fun parse(text: String?): MmPairUri? {
            val s = text?.trim() ?: return null
            if (!s.startsWith(PREFIX, ignoreCase = true)) return null
            // Longer input is refused before any splitting or decoding.
            if (s.length > 2048) return null
            val qs = s.substring(PREFIX.length)
            // Pairs with no '=' or an empty key are dropped, as are values that fail to decode;
            // for a repeated key the last one wins.
            val params = qs.split('&').mapNotNull { kv ->
                val eq = kv.indexOf('=')
                if (eq <= 0) null
                else kv.substring(0, eq) to
                    runCatching { URLDecoder.decode(kv.substring(eq + 1), "UTF-8") }.getOrNull()
            }.filter { it.second != null }.associate { it.first to it.second!! }

            val hosts = (params["h"] ?: "")
                .split(',')
                .map { it.trim().removePrefix("[").removeSuffix("]") }
                .filter { it.isNotEmpty() && it.length <= 253 && it.none { c -> c.isWhitespace() || c == '/' } }
                .distinct()
            val port = params["p"]?.toIntOrNull() ?: MmLink.DEFAULT_PORT
            val code = params["c"] ?: ""
            // A link needs at least one usable host, a port in 1..65535 and a code of exactly six
            // digits.
            if (hosts.isEmpty() || port !in 1..65535 || code.length != 6 || !code.all { it.isDigit() }) {
                return null // not a Mic Mask link code
            }
            // A malformed id is blanked rather than rejecting the link, since id is optional.
            val id = (params["id"] ?: "").lowercase().let {
                if (it.length == 32 && it.all { c -> c in '0'..'9' || c in 'a'..'f' }) it else ""
            }
            val name = (params["n"] ?: "").take(64)
            return MmPairUri(hosts.take(12), port, code, id, name)
        }
    }
}
