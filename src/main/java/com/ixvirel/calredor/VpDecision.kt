package com.ixvirel.calredor

import kotlin.math.max

/**
 * Hands-free voiceprint decision with hysteresis — pure and deterministic.
 * A short window of recent per-chunk similarities is smoothed so one noisy
 * chunk can't flip the gate; blocking requires the smoothed score to fall
 * below the block threshold, and while passing `holdUntil` is extended so
 * brief dips keep passing.
 */
class VpDecision(
    @Volatile var passThr: Float,
    @Volatile var blockThr: Float,
    private val holdSamples: Long,
    private val staleSamples: Long,
    private val smoothN: Int = 2,
) {
    companion object {
        const val FAST_MARGIN = 0.05f
        const val HYST = 0.07f

        /** Derive the block threshold from a single user-facing pass threshold. */
        fun thresholds(user: Float): Pair<Float, Float> {
            val p = user.coerceIn(0.05f, 0.95f)
            // Example: a user value of 0.50 gives pass 0.50 and block 0.43, while 0.06 gives block
            // 0.02 because of the floor.
            val b = (p - HYST).coerceAtLeast(0.02f)
            return p to b
        }
    }

    enum class Verdict { PASS, HOLD, NO_EVIDENCE, BLOCK }

    private val posH = LongArray(smoothN.coerceAtLeast(1))
    private val simH = FloatArray(smoothN.coerceAtLeast(1))
    private var nH = 0
    var passing = true; private set
    var holdUntil = -1L; private set
    var smoothed = Float.NaN; private set
    private var lastPos = -1L

    fun reset() {
        nH = 0
        passing = true
        holdUntil = -1L
        smoothed = Float.NaN
        lastPos = -1L
    }

    /** Ingest one chunk's similarity at stream position [end]; returns the
     *  smoothed score. Drops stale entries, resets on gaps. */
    fun add(end: Long, sim: Float): Float {
        // A gap longer than staleSamples clears the history and restarts in the passing state, but
        // holdUntil is kept.
        if (lastPos >= 0 && end - lastPos > staleSamples) {
            nH = 0; passing = true
        }
        var keep = 0
        for (i in 0 until nH) {
            if (end - posH[i] <= staleSamples) { posH[keep] = posH[i]; simH[keep] = simH[i]; keep++ }
        }
        nH = keep
        // When the window is full, the oldest entry is shifted out so the average always covers
        // the newest smoothN chunks.
        if (nH == posH.size) { System.arraycopy(posH, 1, posH, 0, nH - 1); System.arraycopy(simH, 1, simH, 0, nH - 1); nH-- }
        posH[nH] = end; simH[nH] = sim; nH++
        lastPos = end
        var sum = 0f
        for (i in 0 until nH) sum += simH[i]
        smoothed = sum / nH
        when {
            // A single chunk at least FAST_MARGIN above passThr passes at once, without waiting
            // for smoothing. Scores between blockThr and passThr leave the state unchanged.
            smoothed >= passThr || sim >= passThr + FAST_MARGIN -> passing = true
            smoothed < blockThr -> passing = false
        }
        // The max keeps holdUntil from ever moving backwards.
        if (passing) holdUntil = max(holdUntil, end + holdSamples)
        return smoothed
    }

    /** Verdict at stream position [end]. Without fresh evidence the gate
     *  only holds until `holdUntil`, then reports no evidence. */
    fun decide(end: Long): Verdict {
        val fresh = lastPos >= 0 && end - lastPos <= staleSamples
        return when {
            fresh && passing -> Verdict.PASS
            // This is checked before BLOCK, so a fresh blocking score is reported as HOLD until
            // the hold window ends.
            end <= holdUntil -> Verdict.HOLD
            fresh -> Verdict.BLOCK
            else -> Verdict.NO_EVIDENCE
        }
    }
}
