/*
 * Measures how fast completions arrive over four-completion windows and decides whether to keep a
 * trial setting. With no baseline, observe() accepts only the 300 ms hop and stores a clean rate
 * that reference() returns while it is fresh. begin() sets a baseline, and observe() then accepts
 * only other hops and compares each window against it until it returns a Decision. A break in
 * consecutive ids, rising time or the lost counter restarts the window.
 */
package com.ixvirel.calredor

import kotlin.collections.ArrayDeque

class RvcTierTrial(private val sampleRate: Int) {
    data class Rate(
        val audioMsPerSecond: Long,
        val lostMsPerSecond: Long,
        val endNs: Long,
    )

    data class Decision(
        val keep: Boolean,
        val before: Rate,
        val after: Rate?,
        val reason: String,
    )

    private data class Completion(val id: Long, val ns: Long, val lost: Long)

    private var baseline: Rate? = null
    private var candidateStart = 0L
    private var windows = 0
    private val window = ArrayDeque<Completion>(WINDOW)
    @Volatile private var standard: Rate? = null

    val testing: Boolean
        get() = baseline != null

    /**
     * Returns a rate only if it is under 1.8 s old and slower than real time, meaning below 1000
     * audio ms per second.
     */
    fun reference(nowNs: Long): Rate? =
        standard?.takeIf {
            nowNs - it.endNs in 0..MAX_REFERENCE_AGE_NS && it.audioMsPerSecond < 1_000L
        }

    fun reset() {
        standard = null
        baseline = null
        candidateStart = 0L
        windows = 0
        window.clear()
    }

    fun begin(before: Rate) {
        reset()
        baseline = before
    }

    fun observe(id: Long, nowNs: Long, hopMs: Int, lost: Long): Decision? {
        val base = baseline
        // Standard-hop completions count only outside a trial, and other hops count only during
        // one.
        if ((base == null) != (hopMs == STANDARD_HOP_MS)) return null
        val previous = window.lastOrNull()
        if (previous != null &&
            (id != previous.id + 1L || nowNs <= previous.ns || lost < previous.lost)
        ) {
            window.clear()
            standard = null  // a gap poisons the clean computation rate too
        }
        if (window.size == WINDOW) window.removeFirst()
        window.addLast(Completion(id, nowNs, lost))
        if (base != null && candidateStart == 0L) candidateStart = nowNs
        if (window.size < WINDOW) {
            // A trial that cannot fill a window within hopMs times 14 ms ends as insufficient,
            // e.g. after 8400 ms at a 600 ms hop.
            if (base == null || nowNs - candidateStart <= hopMs * (WINDOW + 10) * 1_000_000L) return null
            reset()
            return Decision(false, base, null, RvcTierOverload.INSUFFICIENT)
        }
        val first = window.first()
        val span = nowNs - first.ns
        // Each of the three intervals yields hopMs of audio, so a 300 ms hop over a 900 ms span
        // gives 1000 ms per second. Lost samples become ms of loss per second.
        val after =
            Rate(
                3_000_000_000L * hopMs / span,
                ((lost - first.lost) * 1E12 / sampleRate / span).toLong(),
                nowNs,
            )
        if (base == null) {
            standard = after  // clean rate at the standard hop
            return null
        }
        // Uses integer math, so a baseline of 800 gives a slow limit of 760 and a faster bar of
        // 840.
        val slowWindowLimit = base.audioMsPerSecond * (100 - ACCEPT_MARGIN_PERCENT) / 100
        val strictlySlowerWindows =
            window.zipWithNext().count { (older, newer) ->
                hopMs * 1_000_000_000L / (newer.ns - older.ns) < slowWindowLimit
            }
        val likelySlower =
            strictlySlowerWindows >= REQUIRED_SLOWER_WINDOWS &&
                after.audioMsPerSecond < base.audioMsPerSecond * (100 - ACCEPT_MARGIN_PERCENT) / 100
        val likelyFaster = after.audioMsPerSecond > base.audioMsPerSecond * (100 + ACCEPT_MARGIN_PERCENT) / 100
        val loseRegressed = after.lostMsPerSecond > base.lostMsPerSecond
        windows += 1
        // Ends early on a clear slowdown or a clear gain without more loss, and otherwise after
        // two windows. Only the gain case keeps the trial setting.
        if (likelySlower ||
            (likelyFaster && !loseRegressed) ||
            windows >= MAX_WINDOWS
        ) {
            val keep = likelyFaster && !loseRegressed
            val reason =
                when {
                    keep -> "faster"
                    likelySlower -> "slower"
                    loseRegressed -> "capture-loss-increased"
                    else -> "no-clear-gain"
                }
            reset()
            return Decision(keep, base, after, reason)
        }
        // The last completion starts the next window, so trial windows do not overlap.
        window.clear()
        window.addLast(Completion(id, nowNs, lost))
        return null
    }

    private companion object {
        const val WINDOW = 4
        const val STANDARD_HOP_MS = 300
        const val REQUIRED_SLOWER_WINDOWS = 2
        const val MAX_REFERENCE_AGE_NS = 1_800_000_000L
        const val ACCEPT_MARGIN_PERCENT = 5
        const val MAX_WINDOWS = 2
    }
}
