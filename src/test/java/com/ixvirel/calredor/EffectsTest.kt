/*
 * Tests the effects pieces on 48 kHz tones and speech: FxChain slots, PitchShifter, SoftAec,
 * AecBandBridge, and RvcBacklog's silence cutting.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.inject.FxChain
import com.ixvirel.calredor.inject.PitchShifter

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** The effects mode's parts: the chain's slots, the pitch shifter, and cutting silence out of a backlog. */
class EffectsTest {
    private fun sine(hz: Double, n: Int, amp: Double = 0.3) = FloatArray(n) { (amp * sin(2 * PI * hz * it / 48000)).toFloat() }
    /**
     * Counts rising zero crossings, one per cycle of a clean tone, so the count divided by the
     * seconds gives Hz.
     */
    private fun crossings(x: FloatArray) = (1 until x.size).count { x[it - 1] < 0 && x[it] >= 0 }

    @Test fun neutralChainPassesTheSignalAndSlotsActOnIt() {
        val x = sine(440.0, 4800)
        assertArrayEquals(x, x.copyOf().also { FxChain(48000).process(it, it.size) }, 1e-4f)
        // A 6 at index 13 should double the peak, since 10^(6/20) ≈ 1.995 is within 0.01 of 2.
        val louder = x.copyOf().also { FxChain(48000).apply { set(FxChain.neutral().also { p -> p[13] = 6f }) }.process(it, it.size) }
        assertEquals(2.0, (louder.maxOf { abs(it) } / x.maxOf { abs(it) }).toDouble(), 0.01)
        // a gate at -20 dB closes on a -40 dB tone
        val quiet = sine(440.0, 48000, 0.01)
        // The tone's amplitude is 0.01, or -40 dB. Only the second half is checked, which leaves
        // the gate the first half to close.
        quiet.also { FxChain(48000).apply { set(FxChain.neutral().also { p -> p[0] = -20f }) }.process(it, it.size) }
        assertTrue(quiet.copyOfRange(24000, 48000).all { abs(it) < 1e-4 })
    }

    @Test fun shifterMovesPitchByTheRatio() {
        val x = sine(200.0, 48000)
        val s = PitchShifter(48000)
        // The shifter processes one sample at a time at ratio 2. The first 4800 samples are
        // skipped, so the remaining 43200 samples are 0.9 s and crossings/0.9 is Hz: 200 × 2 = 400
        // ± 12.
        val up = FloatArray(x.size) { s.process(x[it], 2f) }
        assertEquals(400.0, crossings(up.copyOfRange(4800, 48000)) / 0.9, 12.0)
    }

    @Test fun echoCancellerTakesTheSpeakerAndMicrophoneFramesAndReportsOnThem() {
        val far = calredor.core.BenchmarkSpeech.read48k()
        val aec = SoftAec { _, _ -> }
        val ref = ShortArray(480); val mic = ShortArray(480); val out = ShortArray(480)
        // the speaker's sound comes back 30 ms later at half its level
        for (h in 0 until 100) {
            // mic holds the speaker signal 1440 samples (30 ms) late at half level. Each
            // 480-sample hop is given to render before process, and both calls must succeed.
            for (i in 0 until 480) { val n = h * 480 + i; ref[i] = far[n]; mic[i] = (if (n >= 1440) far[n - 1440] / 2 else 0).toShort() }
            assertTrue(aec.render(ref, 480) && aec.process(mic, out))
        }
        assertTrue(aec.report()!!.startsWith("ERL="))
    }

    @Test fun bridgeHighBandComesBackAfterTheCancellerWasSilent() {
        // merge gets 160 zeros five times, which drives hiGain to exactly 0. After that it gets
        // capture48's own output for 20 rounds, and hiGain must climb back above 0.9.
        val b = AecBandBridge(); val x = sine(440.0, 480); val out = FloatArray(480)
        // the canceller outputs exact silence for a while, then passes the microphone through
        repeat(5) { b.capture48(x); b.merge(FloatArray(160), out) }
        assertEquals(0f, b.hiGain)
        repeat(20) { b.merge(b.capture48(x).copyOf(), out) }
        assertTrue(b.hiGain.toString(), b.hiGain > 0.9f)
    }

    @Test fun backlogCutsOnlyLongSilencesPastTheHeadAndKeepsTheirEdges() {
        val pcm = ShortArray(9600) { if (it in 2400 until 7200) 0 else (8000 * sin(it / 5.0)).toInt().toShort() }
        // The silent run spans 2400..7200, so its centre is 4800. A 3000-sample cut centred there
        // starts at 4800 - 1500 = 3300.
        val cuts = RvcBacklog.planSilence(pcm, keepHead = 480, want = 3000, frame = 480, thresholdDb = -50f, minRun = 960, keep = 960)
        // a 4800-sample run keeps 960, so 3000 (all that is wanted) go from its middle
        assertEquals(listOf(RvcBacklog.Cut(3300, 3000)), cuts)
        val out = RvcBacklog.applyCuts(pcm, cuts, fade = 48)
        assertEquals(9600 - 3000, out.size)
        assertEquals(pcm[9599], out.last())
        // keepHead 8000 falls past the silent run's start, so nothing is cut.
        assertTrue(RvcBacklog.planSilence(pcm, 8000, 3000, 480, -50f, 960, 960).isEmpty())
        assertTrue(RvcBacklog.valid(2) && !RvcBacklog.valid(3))
    }
}
