/*
 * Plays 16-bit audio from a ring that holds one second of samples, filled by write and drained by
 * read. write appends, overwrites the oldest unread sample when the ring is full, and cuts back to
 * targetMs once the level passes hardMs. read waits until targetMs is buffered, reports the level
 * to the drift controller and carries out its decision. An insert either steps back by a
 * crossfaded splice or conceals a block. A trim either drops a quiet frame or skips ahead by a
 * splice. A shortfall is covered from the last output and restarts priming. write, read, clear and
 * the size getters synchronize on the instance.
 */
package com.ixvirel.calredor.link

import kotlin.math.abs
import kotlin.math.min

/**
 * Ring-buffer playout with drift control.
 *
 * Each read advances a read clock; [MmDriftCtl] compares the buffer level
 * against it and asks for a trim (drop audio) or an insert (conceal or
 * re-play audio) to keep the buffer near [targetMs]. Underruns are covered
 * with a decaying repeat of the last output.
 */
class MmPlayout(
    @Volatile var targetMs: Int = 80,
    private val hardMs: Int = 500,
    private val sr: Int = 48000,
) {
    /**
     * One second of storage: at 48000 Hz that is 48000 samples, and ms is 48 samples per
     * millisecond.
     */
    private val cap = sr
    private val buf = ShortArray(sr)
    private val ms = sr / 1000
    private var readIndex = 0
    /**
     * The write position is always derived as (readIndex + sampleCount) % cap, so it is never
     * stored.
     */
    private var sampleCount = 0

    // read-clock accounting
    private var clockMs = 0L
    private var clockRem = 0
    private var trimRem = 0
    private var insRem = 0
    private var hist = 0              // contiguous real samples straddling playhead
    var smoothOps = 0L
        private set
    var trimmedMs = 0L
        private set
    var insertedMs = 0L
        private set
    var plcFrames = 0L
        private set
    var underruns = 0L
        private set
    private var primed = false
    private var needFadeIn = false

    private val fade = ms * 2
    /**
     * Fixed at 480 samples, which is 10 ms at 48 kHz; last and tmp are sized to match it.
     */
    private val frame = 480
    private val last = ShortArray(480)
    private val tmp = ShortArray(480)

    @Synchronized fun size() = sampleCount
    @Synchronized fun sizeMs() = sampleCount / ms
    /**
     * Not synchronized; it uses the current level while the controller reports a negative
     * low-water mark.
     */
    fun lowWaterMs(): Int = drift.lowWaterMs.takeIf { it >= 0 } ?: sizeMs()

    @Synchronized fun clear() {
        readIndex = 0; sampleCount = 0; hist = 0; primed = false; drift.reset()
    }

    @Synchronized fun write(s: ShortArray, off: Int = 0, len: Int = s.size) {
        for (i in 0 until len) {
            buf[(readIndex + sampleCount) % cap] = s[off + i]
            if (sampleCount < cap) sampleCount++ else readIndex = (readIndex + 1) % cap
        }
        if (sampleCount + hist > cap) hist = cap - sampleCount // history can't exceed the free space
        // At 48 kHz with hardMs 500 and targetMs 80, a level of 24480 samples is cut by 20640 to
        // 3840, adding 430 to trimmedMs.
        if (sampleCount > hardMs * ms) {
            val trim = sampleCount - targetMs * ms
            readIndex = (readIndex + trim) % cap
            sampleCount -= trim
            trimmedMs += trim / ms
            needFadeIn = true; hist = 0
        }
    }

    // ── drift control ────────────────────────────────────────────────────────
    private fun peekQuiet(len: Int): Boolean {
        var m = 0
        for (k in 0 until min(len, sampleCount)) {
            val a = abs(buf[(readIndex + k) % cap].toInt())
            if (a > m) m = a
        }
        return m < MmDsp.QUIET_PEAK
    }
    /**
     * The sub-millisecond remainder carries over, so two trims of 500 samples count 10 ms and then
     * 20 ms rather than 10 ms twice.
     */
    private fun addTrim(s: Int) { var t = trimRem + s; trimRem = t; trimmedMs += t / ms; trimRem = t % ms }
    private fun addIns(s: Int) { var t = insRem + s; insRem = t; insertedMs += t / ms; insRem = t % ms }

    // Scratch for the phase-matched splices: 2 × 720 samples around the read position.
    private val work = ShortArray(1440)
    val drift = MmDriftCtl(targetMs)

    @Synchronized fun read(dst: ShortArray, len: Int): Int {
        // advance the read clock
        clockRem += len; clockMs += clockRem / ms; clockRem %= ms
        val target = targetMs * ms
        drift.targetMs = targetMs

        if (!primed && sampleCount >= target) { primed = true; needFadeIn = true; drift.reset() }
        // Until primed, the output is silence and the return of 0 shows that nothing was consumed.
        if (!primed) { for (k in 0 until len) dst[k] = 0; return 0 }

        drift.report(sampleCount / ms, clockMs)
        // Decisions are only made when at least two spare frames remain beyond this read.
        if (sampleCount >= len + 2 * 480) {
            val win = min(frame, sampleCount)
            for (k in 0 until win) tmp[k] = buf[(readIndex + k) % cap]
            when (drift.decide(tmp, 0, win)) {
                // A backward splice needs 720 samples of real history behind the playhead and 720
                // free slots in the ring.
                1 -> if (drift.lastQuiet || hist < 720 || sampleCount + 720 >= cap) {
                    // not enough history to splice: conceal a whole block instead
                    plc(dst, 0, len, if (peekQuiet(frame)) 0 else len)
                    // The buffer is left untouched, so the level gains a whole block of playout
                    // time.
                    addIns(len); return len
                } else { // step the read position back by a matched shift, crossfading the seam
                    val d = 720
                    // work holds 720 samples before the playhead and 720 after it, so index d is
                    // the playhead.
                    for (k in 0 until 2 * d) work[k] = buf[(readIndex - d + k + cap) % cap]
                    val sp = MmStretch.bestShift(work, d, -d, -d / 3)
                    for (k in 0 until d / 3) {
                        val w = MmStretch.w(k, d / 3)
                        val i = (readIndex + sp + k + cap) % cap
                        buf[i] = (work[d + k] * (1f - w) + work[d + sp + k] * w).toInt()
                            .coerceIn(-32768, 32767).toShort()
                    }
                    // readIndex and sampleCount move by the same shift in opposite directions, so
                    // the write position stays fixed.
                    readIndex = (readIndex + sp + cap) % cap; sampleCount -= sp
                    hist += sp; addIns(-sp); smoothOps++
                }
                -1 -> {
                    if (drift.lastQuiet) {
                        // Quiet: drop one frame, crossfading into the frame after it.
                        for (k in 0 until fade) {
                            val a = buf[(readIndex + k) % cap]; val b = buf[(readIndex + frame + k) % cap]
                            // Linear crossfade: at k = 0 the result is all a, and it moves toward
                            // b as k nears fade.
                            buf[(readIndex + frame + k) % cap] = ((a * (fade - k) + b * k) / fade).toShort()
                        }
                        readIndex = (readIndex + frame) % cap; sampleCount -= frame
                        // Dropping audio breaks continuity at the playhead, so the history is no
                        // longer usable for a splice.
                        addTrim(frame); hist = 0
                    } else { // skip ahead by a matched shift, crossfading the seam
                        val d = 720
                        for (k in 0 until 2 * d) work[k] = buf[(readIndex + k) % cap]
                        val sp = MmStretch.bestShift(work, 0, d / 3, d)
                        for (k in 0 until d / 3) {
                            val w = MmStretch.w(k, d / 3)
                            val i = (readIndex + sp + k) % cap
                            buf[i] = (work[k] * (1f - w) + work[sp + k] * w).toInt()
                                .coerceIn(-32768, 32767).toShort()
                        }
                        readIndex = (readIndex + sp) % cap; sampleCount -= sp
                        addTrim(sp); hist = 0; smoothOps++
                    }
                }
            }
        }

        val n = min(len, sampleCount)
        for (k in 0 until n) { dst[k] = buf[readIndex]; readIndex = (readIndex + 1) % cap }
        sampleCount -= n; hist = min(hist + n, cap - sampleCount)
        if (needFadeIn && n > 0) { MmDsp.fadeIn(dst, 0, min(fade, n)); needFadeIn = false }
        // Underrun: at most one frame is concealed, the rest stays silent, and priming starts
        // again.
        if (n < len) {
            plc(dst, n, len - n, min(len - n, frame))
            primed = false; underruns++; needFadeIn = true; drift.reset(); hist = 0
        }
        // Keeps the last frame of output as the source for the next concealment from offset 0.
        if (len >= frame) System.arraycopy(dst, len - frame, last, 0, frame)
        return n
    }

    private fun plc(dst: ShortArray, off: Int, count: Int, plcN: Int) {
        val attL = last
        for (k in 0 until count) {
            var s = 0
            if (k < plcN) {
                val d = k + 1
                // The source is a time-reversed copy: dst[off-1], dst[off-2] and so on, or the
                // saved frame read from its end.
                val src = if (off > 0) dst[(off - d).coerceAtLeast(0)]
                          else attL[(frame - d).coerceAtLeast(0)]
                // A linear decay: with plcN 480 the first sample is scaled by 480/481 and the last
                // by 1/481.
                s = src * (plcN - k) / (plcN + 1)
            }
            dst[off + k] = s.toShort()
        }
        if (plcN > 0) plcFrames++
    }
}
