package com.ixvirel.calredor.inject

/**
 * RVC playout jitter policy: adaptive start target, mid-stream rebuffer and a measured start
 * gate. The engine supplies the resampled RVC ring; this owns the depth relationship.
 */
internal class RvcPlayout {

    /** True once the start gate has been satisfied; cleared on underrun. */
    var primed: Boolean = false
        private set
    /** Extra samples of headroom above [base], grown by underruns, shrunk by sustained stability in [read]. */
    var extraSamples: Int = 0
        private set
    /** Effective start depth = base + extra. */
    @Volatile var targetSamples: Int = 0
        private set
    private var base = -1
    private var limit = 0
    private var generation = -1
    private var stable = 0L

    private var startupHold = 0
    private var measuredStartInvalid = false
    private var sawStartupAudio = false
    private var lastStartupTickNs = Long.MIN_VALUE
    private var observedHoldNs = 0L
    private var late = 0
    private var lastUnderrunRead = -1L
    private var lastPrimeDepth = 0
    @Volatile var readSamples = 0L
        private set

    // Instrumentation: startup/rebuffer padding and the reason for the last target change.
    var startupPadSamples = 0L
        private set
    var rebufferPadSamples = 0L
        private set
    @Volatile var underruns = 0L
        private set
    var targetReason: String = "start"
        private set
    /** True once playback was primed through the measured start gate. */
    var usedMeasuredStartup: Boolean = false
        private set

    private fun measuredStartReady(available: Int, frameSamples: Int, mixerNs: Long): Boolean {
        val limitFrames = limit / frameSamples
        // Each buffer frame counts as 10 ms, so with limit 1920 and 480-sample frames the cap is 4
        // frames, or 40 ms.
        val hardCapNs = limitFrames.toLong() * 10_000_000L
        // The measured gate applies only before any audio was read, with at least [limit]
        // samples queued and a valid mixer clock.
        if (readSamples > 0L || measuredStartInvalid || available < limit || mixerNs == Long.MIN_VALUE) {
            lastStartupTickNs = Long.MIN_VALUE
            observedHoldNs = 0L
            return false
        }
        // The hold must be a multiple of 10 ms, at least 20 ms, and fit within the buffer's frames.
        val wantedFrames = startupHold / 10
        // A 30 ms hold gives wantedFrames 3, so it only qualifies when limit spans more than 3
        // frames.
        if (startupHold < 20 || startupHold % 10 != 0 || wantedFrames >= limitFrames) {
            lastStartupTickNs = Long.MIN_VALUE
            observedHoldNs = 0L
            return false
        }
        val previousNs = lastStartupTickNs
        lastStartupTickNs = mixerNs
        // The first tick, or a mixer clock that moved backwards, only seeds the clock and earns no
        // hold credit.
        if (previousNs == Long.MIN_VALUE || mixerNs < previousNs) {
            observedHoldNs = 0L
            return false
        }
        val delta = mixerNs - previousNs
        // A mixer gap spanning the whole buffer rules the measured start out.
        if (delta >= hardCapNs) {
            measuredStartInvalid = true
            return false
        }
        // Each tick credits at most 10 ms, so a 30 ms hold needs at least three ticks after the
        // seed, however long the gaps.
        observedHoldNs += minOf(delta, 10_000_000L)
        return observedHoldNs >= startupHold.toLong() * 1_000_000L
    }

    /**
     * Gives min(32*limit, max(16*limit, 500*frame)); limit 960 and 480-sample frames give
     * min(30720, 240000) = 30720 samples.
     */
    private fun relaxWindow(frameSamples: Int): Long =
        (limit.toLong() shl 5).coerceAtMost(
            maxOf(limit.toLong() shl 4, frameSamples.toLong() * 500L),
        )

    /**
     * Read one [frame] from the session ring, running the control loop with the new args. Returns the
     * samples read, or 0 while priming. [adaptiveBlockSamples] bounds the extra headroom.
     */
    fun read(
        ring: ShortRing,
        frame: ShortArray,
        baseSamples: Int,
        adaptiveBlockSamples: Int,
        voiceGeneration: Int,
        measuredHoldMs: Int = 0,
        mixerNs: Long = Long.MIN_VALUE,
    ): Int {
        require(frame.size in 1..ring.capacity)
        // Base stays between one frame and ring capacity, and limit fits the rest, so base + extra
        // never exceeds capacity.
        val newBase = baseSamples.coerceIn(frame.size, ring.capacity)
        val rebufferCap = ring.capacity - newBase
        val newLimit = adaptiveBlockSamples.coerceIn(0, rebufferCap)
        val reconfigured =
            newBase != base || newLimit != limit || generation != voiceGeneration
        // A config or hold change restarts the measured hold clock.
        if (reconfigured || startupHold != measuredHoldMs) {
            // Once startup audio was seen, the measured start path stays closed.
            if (sawStartupAudio) measuredStartInvalid = true
            startupHold = measuredHoldMs
            lastStartupTickNs = Long.MIN_VALUE
            observedHoldNs = 0L
        }
        if (reconfigured) {
            base = newBase
            limit = newLimit
            generation = voiceGeneration
            extraSamples = 0
            late = 0
            stable = 0L
            lastUnderrunRead = -1L
            lastPrimeDepth = 0
            targetReason = "config"
        }
        if (!primed) {
            // Lateness from the last underrun grows the headroom once audio is queued again.
            val available = ring.size()
            if (available > 0 && late > 0) {
                // Capping growth at limit - extraSamples keeps extraSamples within limit.
                val growth = minOf(late, limit - extraSamples)
                if (growth > 0) {
                    extraSamples += growth
                    targetReason = "rebuffer"
                }
                late = 0
            }
            targetSamples = base + extraSamples
            if (available < targetSamples) {
                if (readSamples == 0L && available > 0) sawStartupAudio = true
                // Below target: wait, unless the measured start gate allows an early start.
                if (limit != adaptiveBlockSamples ||
                    !measuredStartReady(available, frame.size, mixerNs)
                ) {
                    if (readSamples == 0L) startupPadSamples += frame.size
                    else rebufferPadSamples += frame.size
                    // While waiting, late grows by up to one frame per padded frame but never
                    // beyond limit.
                    if (late > 0) late += minOf(frame.size, limit - late)
                    return 0
                }
                usedMeasuredStartup = true
            }
            primed = true
            // The depth at priming is the evidence used if the next underrun comes soon after.
            lastPrimeDepth = available
        }
        val n = ring.read(frame, 0, frame.size)
        readSamples += n
        if (n < frame.size) {
            // Underrun: clear priming so the start target is rebuilt.
            primed = false
            underruns += 1
            // Only two underruns within 32*limit read samples count as evidence for a deeper
            // target.
            if (limit > 0 && lastUnderrunRead >= 0L &&
                readSamples - lastUnderrunRead < (limit.toLong() shl 5)
            ) {
                // Prime depth 1440, frame 480 and base 960 give evidence 960, then capped at
                // limit.
                val evidence = (lastPrimeDepth.toLong() + frame.size - base).coerceIn(0L, limit.toLong())
                if (evidence > extraSamples) {
                    extraSamples = evidence.toInt()
                    targetReason = "deeper"
                }
            }
            lastUnderrunRead = readSamples
            val padded = frame.size - n
            rebufferPadSamples += padded
            // Seeds the growth that is applied once audio is queued again while unprimed.
            late = minOf(padded, limit)
            stable = 0L
        } else {
            if (extraSamples > 0) {
                stable += n
                if (stable >= relaxWindow(frame.size)) {
                    // Sustained stability releases held headroom back toward base.
                    extraSamples = if (extraSamples > frame.size * 3) extraSamples / 2 else 0
                    stable = 0L
                    targetReason = "stable"
                }
            }
        }
        targetSamples = base + extraSamples
        return n
    }
}
