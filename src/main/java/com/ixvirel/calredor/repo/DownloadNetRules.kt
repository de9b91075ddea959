package com.ixvirel.calredor.repo

object DownloadNetRules {
    const val SAMPLE_MS = 500L
    /** Sustain read speed <100 KB/s for 15s then hint. */
    const val SLOW_WINDOW_MS = 15_000L
    /**
     * 100 × 1024 = 102,400 bytes per second.
     */
    const val SLOW_MIN_BPS = 100L * 1024

    private val NET_TYPES = listOf(
        "SocketException", "SocketTimeoutException", "UnknownHostException",
        "ConnectException", "EOFException", "SSLException", "SSLHandshakeException",
        "SSLProtocolException", "NoRouteToHostException", "InterruptedIOException",
        "PortUnreachableException", "HttpRetryException",
    )

    private val NET_WORDS = listOf(
        "timeout", "timed out", "unable to resolve host", "connection reset",
        "connection refused", "connection abort", "failed to connect",
        "end of stream", "network is unreachable", "broken pipe",
        "socketexception", "eofexception", "ssl", "提前结束", "下载中断",
        "http 5", "http 429", "http 408",
    )

    /**
     * Match network / timeout failures (incl. **cause chain**, up to 6 levels).
     * [InterruptedException] is excluded.
     */
    fun isNetwork(t: Throwable?): Boolean {
        var e: Throwable? = t
        var depth = 0
        while (e != null && depth < 6) {
            // An InterruptedException reached before any match makes the result false, even when a
            // deeper cause is a network error.
            if (e is InterruptedException) return false
            val simple = e.javaClass.simpleName
            // Matches the exact simple name, so a subclass with another name must match by
            // message.
            if (simple in NET_TYPES) return true
            // Messages are lowercased, so NET_WORDS entries must be lowercase. "http 5" matches
            // any 5xx status.
            val msg = (e.message ?: "").lowercase()
            if (NET_WORDS.any { it in msg }) return true
            // One up the chain; a null cause or the depth limit stops.
            e = e.cause
            depth += 1
        }
        return false
    }
}
