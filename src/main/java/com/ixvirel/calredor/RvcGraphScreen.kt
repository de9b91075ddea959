package com.ixvirel.calredor

data class RvcGraphScreen(
    val name: String,
    val ortMs: Long,
    val blockMs: Int,
    val neonMs: Long? = null,
    // Backend the cached timing was prepared with ("ORT", "NEON" or "NPU"), or null if unknown.
    val preparedBackend: String? = null
) {
    /**
     * NEON wins only when forced or at least 5% faster. With ort 100, neon 94 qualifies but 95
     * does not.
     */
    fun synthMs(forceNeon: Boolean): Long = neonMs?.takeIf { forceNeon || it * 100 < ortMs * 95 } ?: ortMs

    companion object {
        fun fromCache(name: String, timing: String, hopMs: Int): RvcGraphScreen? {
            // Timing is "ms|backend". Unparsable or out-of-range ms drops the entry, an unknown
            // backend becomes null, and neonMs is never restored.
            val ort = timing.substringBefore('|').toLongOrNull()?.takeIf { it in 1L..60_000L } ?: return null
            val backend = timing.substringAfter('|', "").takeIf { it in setOf("ORT", "NEON", "NPU") }
            return RvcGraphScreen(name, ort, hopMs, preparedBackend = backend)
        }

        // Backend label for the live session; auto (0) uses the cached backend only when its hop matches.
        fun liveBackend(requested: Int, cached: RvcGraphScreen?, actualHop: Int): String = when (requested) {
            2 -> "NEON"
            3 -> "NPU"
            0 -> cached?.takeIf { it.blockMs == actualHop }?.preparedBackend ?: "ORT"
            else -> "ORT"
        }

        // Load per block: the stages add up when serial, otherwise the slower stage bounds throughput.
        private fun chooseLoad(forceNeon: Boolean, serial: Boolean, featMs: Long, screen: RvcGraphScreen): Double =
            (if (serial) featMs + screen.synthMs(forceNeon) else maxOf(featMs, screen.synthMs(forceNeon))).toDouble() /
                screen.blockMs

        fun choose(pool: List<RvcGraphScreen>, featMs: Long, serial: Boolean, autoTier: Boolean, forceNeon: Boolean): RvcGraphScreen? {
            // Among screens at or under 80% load, the smallest block wins, with ties broken by
            // synth time. With none, the lowest load wins. An empty pool returns null.
            if (autoTier) pool.filter { chooseLoad(forceNeon, serial, featMs, it) <= .8 }
                .minWithOrNull(compareBy(RvcGraphScreen::blockMs).thenBy { it.synthMs(forceNeon) })?.let { return it }
            return pool.minByOrNull { chooseLoad(forceNeon, serial, featMs, it) }
        }
    }
}
