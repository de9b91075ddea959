package com.ixvirel.calredor

/**
 * Monitor queue pacing, pure Kotlin: at start accumulate targetMs of queued audio (prefill),
 * top up again after an underrun when the queue fell under target/2, and drain: when the
 * minimum queue over a window exceeds the target by more than excessMs, skip the surplus.
 */
internal class MonQueue(private val sr: Int = 48_000, val targetMs: Int = 40,
                        private val excessMs: Int = 25, private val statSkipMs: Int = 300) {
    // Hops since start; the first statSkipMs of each run contribute nothing to the
    // stats and the drain window.
    private var sinceStart = 0
    var prefill = 0
        private set
    var skip = 0
        private set
    private var started = false
    private var winMin = Long.MAX_VALUE
    private var winN = 0
    private var pendingSkip = 0L
    var prefills = 0
    var prefillSamples = 0L
    var trimmedSamples = 0L
    // samples dropped while the head was not moving (before start).
    var waitTrimmed = 0L
    var qSum = 0L; var qN = 0; var qMin = Long.MAX_VALUE; var qMax = 0L

    /** reset = zero the drain state and restart; clearStats = wipe the counters. */
    fun reset() { started = false; winMin = Long.MAX_VALUE; winN = 0; pendingSkip = 0; sinceStart = 0 }
    fun clearStats() { prefills = 0; prefillSamples = 0L; trimmedSamples = 0L; waitTrimmed = 0L; qSum = 0L; qN = 0; qMin = Long.MAX_VALUE; qMax = 0L }

    /**
     * Per hop: sets [prefill] and [skip] for this hop.
     * queued: >= 0 = samples queued, < 0 = no reply. underran: an underrun happened since the
     * last call. n: samples per hop. headMoving: false = playback head paused.
     */
    fun plan(
        queued: Long,
        underran: Boolean,
        n: Int,
        hopsPerSec: Int = 100,
        headMoving: Boolean = true,
    ) {
        prefill = 0; skip = 0
        // Example: 48 000 Hz × 40 ms / 1000 = 1920 samples.
        val target = sr.toLong() * targetMs / 1000
        // A reply arriving after this finds the run already started, so the start prefill is
        // skipped.
        if (queued < 0) { if (!started) started = true; return }   // no reply: just mark started
        if (!started) {
            if (!headMoving) { // head paused: no accumulate; keep at most one hop, drop the rest.
                // Example: target 1920, queued 2400, n 480 gives excess 960, so this hop skips
                // 480.
                val excess = queued + n - target
                if (excess > 0) { val d = minOf(n.toLong(), excess).toInt(); skip = d; waitTrimmed += d }
                return
            }
            started = true; sinceStart = 0; prefill = maxOf(0L, target - queued).toInt()
        } else if (underran && queued < target / 2) {
            // Example: target 1920, queued 600 gives prefill 1320. It only refills while the queue
            // is below 960.
            prefill = (target - queued).toInt()   // refill the queue up to the target
        }
        // no stats during warmup
        val measure = sinceStart >= statSkipMs * hopsPerSec / 1000
        // Capped so a long run never overflows the counter.
        if (sinceStart < Int.MAX_VALUE) sinceStart++
        if (measure) { qSum += queued; qN++
            if (queued < qMin) qMin = queued; if (queued > qMax) qMax = queued }
        // A prefill clears the drain window and pending skip, so prefill and skip never both fire
        // in one hop.
        if (prefill > 0) { prefills++; prefillSamples += prefill; winMin = Long.MAX_VALUE; winN = 0; pendingSkip = 0; return }
        if (!measure) return   // warmup: no window, no skip
        if (queued < winMin) winMin = queued          // window of hopsPerSec hops
        if (++winN >= hopsPerSec) {
            val excess = winMin - target
            // The threshold is 1200 samples at 48 kHz. Once it is passed, the whole excess over
            // target is queued for dropping.
            if (excess > sr.toLong() * excessMs / 1000) pendingSkip = excess
            winMin = Long.MAX_VALUE; winN = 0
        }
        // At most a quarter hop is dropped per call, for example 120 of a 480-sample hop.
        if (pendingSkip > 0) { val d = minOf(pendingSkip, (n / 4).toLong()).toInt()
            skip = d; pendingSkip -= d; trimmedSamples += d }
    }
}
