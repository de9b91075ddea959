package com.ixvirel.calredor.inject

import kotlin.math.floor

/**
 * Resampler pulling from [src] with linear interpolation at a ratio steered by a PI
 * controller on queue depth, slew-limited per read.
 */
internal class RxRateTracker(
    private val src: ShortRing,
    /** Sample rate in Hz; normalizes the depth error. */
    private val sr: Int = 48000,
) {
    companion object {
        /**
         * Controller constants: integral and proportional gains, ratio deviation cap and
         * per-read slew limit.
         */
        const val KI = 0.15
        const val KP = 0.30
        const val MAX = 0.08
        const val SLEW = 0.001
    }

    private val buf = FloatArray(4096)
    private var have = 0
    private var pos = 0.0
    private val tmp = ShortArray(2048)

    /** Current resample ratio (input samples per output sample). */
    @Volatile var ratio = 1.0
        private set

    /** Target ratio before slew limiting. */
    private var target = 1.0

    /** Cumulative input samples consumed; not cleared by [reset]. */
    var consumedIn = 0L
        private set

    /** Cumulative output samples produced. */
    var produced = 0L
        private set

    private var integ = 0.0

    /** Input samples buffered but not yet consumed. */
    fun buffered(): Int = (have - floor(pos).toInt()).coerceAtLeast(0)

    /**
     * Drops buffered input; clears the integral unless [keepDrift] and restarts the ratio
     * from the integral.
     */
    fun reset(keepDrift: Boolean) {
        have = 0
        pos = 0.0
        if (!keepDrift) integ = 0.0
        // The ratio jumps straight to the integral-based target here with no slew limiting.
        target = (1.0 + integ).coerceIn(1.0 - MAX, 1.0 + MAX)
        ratio = target
    }

    /** PI update from the observed queue valley against the wanted depth. */
    fun update(valley: Int, want: Int) {
        // Error in seconds: a valley 4800 samples above want at 48 kHz gives 0.1, adding 0.015 to
        // the integral and 0.03 proportionally.
        val d = (valley - want).toDouble() / sr
        integ = (integ + KI * d).coerceIn(-MAX, MAX)
        target = (1.0 + integ + KP * d).coerceIn(1.0 - MAX, 1.0 + MAX)
    }

    fun read(out: ShortArray, n: Int): Int {
        // The ratio moves at most 0.001 per read, so going from 1.0 to 1.08 takes 80 reads.
        ratio = ratio + (target - ratio).coerceIn(-SLEW, SLEW)
        // Pull inputs needed to cover n outputs at the current ratio.
        val needed = floor(pos + (n - 1) * ratio).toInt() + 2
        if (have < needed) {
            // Drops whole consumed samples from the front and rebases pos to keep its fractional
            // part.
            val consume = floor(pos).toInt().coerceAtMost(have)
            if (consume > 0) {
                buf.copyInto(buf, 0, consume, have)
                have -= consume
                pos -= consume
            }
            // The pull is bounded by tmp and by free space in buf, and the source may return
            // fewer, so the output can come up short.
            val want = (needed - have).coerceAtMost(tmp.size).coerceAtMost(buf.size - have)
            val got = src.read(tmp, 0, want)
            for (i in 0 until got) buf[have + i] = tmp[i].toFloat()
            have += got
        }
        val startPos = pos
        var written = 0
        for (i in 0 until n) {
            val idx = floor(pos).toInt()
            if (idx + 1 >= have) break // input exhausted — short return
            val f = pos - idx
            // Linear interpolation between neighbouring samples, clamped to the 16-bit range.
            out[i] = (buf[idx] + (buf[idx + 1] - buf[idx]) * f).toInt()
                .coerceIn(-32768, 32767).toShort()
            pos += ratio
            written++
        }
        // Counts only whole input samples stepped past during this read.
        consumedIn += floor(pos).toLong() - floor(startPos).toLong()
        produced += written.toLong()
        sumR += ratio; nR++
        if (ratio < minR) minR = ratio; if (ratio > maxR) maxR = ratio
        return written
    }

    /**
     * minR starts at 9.0 so any real ratio, which is at most 1.08, replaces it.
     */
    private var sumR = 0.0; private var nR = 0; private var minR = 9.0; private var maxR = 0.0

    /** Drain accumulated ratio stats; null if no read occurred since the last call. */
    fun takeStats(): Triple<Double, Double, Double>? {
        if (nR == 0) return null
        val mean = sumR / nR
        val s = Triple(mean, minR, maxR)
        sumR = 0.0; nR = 0; minR = 9.0; maxR = 0.0
        return s
    }
}
