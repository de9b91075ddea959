/*
 * Extrapolates a frame position from a timestamp to atNs, returning -1 for invalid or stale
 * timestamps and clamping to written.
 */
package com.ixvirel.calredor

object TrackClock {
    fun framesAt(
        tsFrame: Long,
        tsNs: Long,
        atNs: Long,
        sr: Int,
        written: Long,
        maxAgeMs: Int = 1000,
    ): Long {
        if (tsFrame < 0L || tsNs <= 0L) return -1L
        val ageNs = atNs - tsNs
        if (ageNs > maxAgeMs * 1_000_000L) return -1L
        return (tsFrame + Math.floorDiv(ageNs * sr, 1_000_000_000L)).coerceIn(0L, written)
    }
}
