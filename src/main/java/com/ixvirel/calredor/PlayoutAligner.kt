package com.ixvirel.calredor

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Same-rate steerable playout aligner with zero-insertion resync.
 *
 * Frame index A of the plain ring maps to audio time A/sr. The target feed position for a read is
 * `playedFrames - hop`. Call write() whenever new frames arrive and read() once per output period.
 * Small drift is corrected by nudging the feed position; large jumps either insert bounded silence
 * or resync hard to the target.
 */
class PlayoutAligner(
    capacity: Int,
    private val sr: Int = 48_000,
    private val nudgeMs: Int = 3,
    private val resyncMs: Int = 50,
    private val maxZeroMs: Int = 250,
    private val fastSteps: Int = 3,
) {
    private val buf = ShortArray(capacity)
    var written = 0L              // plain frames appended by write/writeZeros
        private set
    private var feed = Long.MIN_VALUE   // next ring frame index to output; MIN == "not yet synced"
    private var errS = 0.0        // smoothed (target - (feed - zeroPending)) in ring frames
    private var zeroPending = 0L  // leading silence still to insert
    private var nD = 0
    private val lastD = DoubleArray(if (fastSteps > 0) fastSteps else 1)
    var nudges = 0
        private set
    var resyncs = 0
        private set
    var missing = 0L
        private set
    var zeroed = 0L
        private set
    var lastQueue = 0L
        private set

    /**
     * The counters survive a reset.
     */
    fun reset() { written = 0; feed = Long.MIN_VALUE; errS = 0.0; zeroPending = 0L; nD = 0 }

    fun clearCounters() {
        nudges = 0
        resyncs = 0
        missing = 0
        zeroed = 0
    }

    /** Append plain frames, ring-wrapping (old audio is overwritten = bounded memory). */
    fun write(src: ShortArray, off: Int, n: Int) {
        for (i in 0 until n) { buf[(written % buf.size).toInt()] = src[off + i]; written++ }
    }

    fun writeZeros(n: Int) { for (i in 0 until n) { buf[(written % buf.size).toInt()] = 0; written++ } }

    /** Fill dst[0..hop) for playedFrames; frames not in the ring render 0 but keep the phase clock. */
    fun read(dst: ShortArray, hop: Int, playedFrames: Long, smooth: Boolean = false) {
        val played = if (playedFrames in 0..written) playedFrames else written   // negative or >written -> clamp to written
        var target = played - hop
        if (feed == Long.MIN_VALUE) { feed = target; errS = 0.0; zeroPending = 0L }
        else {
            val e0 = target - (feed - zeroPending)      // >0: ring behind target
            if (abs(e0) > resyncMs * sr / 1000.0) {
                // Only when the ring is ahead (e0 < 0) and at most maxZeroMs behind it (12000
                // frames at 48 kHz) is silence queued instead of jumping feed back.
                if (e0 < 0 && -e0 <= sr * maxZeroMs / 1000.0) zeroPending += -e0   // insert bounded silence
                else { feed = target; zeroPending = 0L }                             // hard resync to target
                errS = 0.0; resyncs++; nD = 0
            } else {
                errS = 0.95 * errS + 0.05 * e0
                val band = sr * nudgeMs / 1000.0
                // Fast-trim: when the last fastSteps errors are all outside the band on the same side,
                // take the smallest |e0| as the delay estimate instead of waiting for the smoothed error.
                if (fastSteps > 0 && smooth) {
                    lastD[nD % lastD.size] = e0.toDouble(); nD++
                    if (nD >= lastD.size) {
                        var allPos = true; var allNeg = true; var mn = Double.MAX_VALUE
                        for (d in lastD) { if (d < band) allPos = false; if (d > -band) allNeg = false; mn = minOf(mn, abs(d)) }
                        // Using the smallest magnitude keeps the trim from overshooting the true
                        // delay.
                        if (allPos || allNeg) errS = if (allPos) mn else -mn
                    }
                }
                if (abs(errS) >= band) {
                    val step = errS.roundToLong()
                    if (step > 0) {         // consume pending silence before advancing the ring
                        // Pending silence is used up first. For example, step 200 with 150 pending
                        // leaves 0 pending and advances feed by 50.
                        val cut = min(step, zeroPending); zeroPending -= cut; feed += step - cut
                    } else zeroPending += -step   // fall back by inserting silence
                    // Clearing nD makes fast-trim wait for a full window of fresh errors after
                    // each correction.
                    errS -= step; nudges++; nD = 0
                }
            }
        }
        // Frames older than written - capacity are overwritten, so only [floorIdx, written) is
        // readable. For example, capacity 4800 and written 10000 give 5200..9999.
        val floorIdx = written - buf.size
        val zp = min(zeroPending, hop.toLong()).toInt()
        for (i in 0 until zp) dst[i] = 0
        zeroPending -= zp; zeroed += zp
        for (i in zp until hop) {
            val idx = feed + (i - zp)
            // A negative idx renders silence without counting as missing.
            dst[i] = if (idx in floorIdx until written && idx >= 0) buf[(idx % buf.size).toInt()] else { if (idx >= 0) missing++; 0 }
        }
        // Real frames queued beyond this read, plus silence still to insert.
        lastQueue = written - feed - (hop - zp) + zeroPending
        feed += hop - zp             // zeros don't advance the audio phase
    }
}
