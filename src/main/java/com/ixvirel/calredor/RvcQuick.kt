package com.ixvirel.calredor

/**
 * Stage timings in milliseconds: feature extraction and synthesis.
 */
data class RvcQuick(val featMs: Long, val synMs: Long) {
    init {
        require(featMs > 0 && synMs > 0)
    }

    fun load(profile: RvcProfile): Double {
        // Serial stages add; overlapped ones cost the slower. With 30 and 50 ms on a 100 ms block:
        // 0.8 or 0.5.
        val total = if (profile.serial) featMs + synMs else maxOf(featMs, synMs)
        return total.toDouble() / profile.blockMs
    }
}
