package com.ixvirel.calredor.inject

/**
 * Valley filter over a queue's depth: tracks the minimum within fixed one-second windows and
 * reports the minimum of the last completed window's minimum and the current depth.
 *
 * Not thread-safe.
 */
internal class RvcQueueValley {

    /** Window length. */
    private val windowNs = 1_000_000_000L

    private var windowStart = -1L
    private var lastObservation = -1L
    private var previous = -1
    private var current = Int.MAX_VALUE

    /** Clears all window state. */
    fun reset() {
        windowStart = -1L
        lastObservation = -1L
        previous = -1
        current = Int.MAX_VALUE
    }

    /**
     * One tick's snapshot. Returns -1 while no window has completed (or when not playing),
     * otherwise the valley occupancy. A gap of a whole window since the last observation
     * resets the state.
     */
    fun observe(now: Long, queued: Int, playing: Boolean): Int {
        if (!playing) {
            reset()
            return -1
        }
        // A gap of a whole window between ticks discards stale minima before this sample counts.
        lastObservation.let { previousNs -> if (previousNs >= 0L && now - previousNs >= windowNs) reset() }
        if (windowStart < 0L) windowStart = now
        lastObservation = now
        current = minOf(current, queued)
        // On rollover the finished window's minimum becomes previous and the new window starts
        // from this depth.
        val recent = if (now - windowStart >= windowNs) {
            previous = current
            current = queued
            windowStart = now
            queued
        } else {
            current
        }
        val trustedValley = previous
        // Stays -1 until the first full window completes after a reset.
        return if (trustedValley < 0) -1 else minOf(trustedValley, recent)
    }

    /** Lowers the stored minima by [samples] trimmed from the queue. */
    fun trimmed(samples: Int) {
        // Both minima are clamped at 0, and the Int.MAX_VALUE sentinel of an empty window is left
        // alone.
        if (previous >= 0) previous = (previous - samples).coerceAtLeast(0)
        if (current != Int.MAX_VALUE) current = (current - samples).coerceAtLeast(0)
    }
}
