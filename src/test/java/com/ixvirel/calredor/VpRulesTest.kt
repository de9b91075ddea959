/*
 * Shared fixtures for the voiceprint tests plus unit tests of the gate's rules. speakerModel
 * writes the test speaker model, optionally padded to an exact byte size, and varint encodes the
 * padding length. voiceA and voiceB give two speakers, and reference builds a voiceprint the way
 * enrollment does. The tests cover SpeakerGate's configuration, VpDecision's pass and block
 * verdicts, VpSuggest's threshold suggestion and VpCalib's per-voiceprint score store.
 */
package com.ixvirel.calredor

import calredor.core.BenchmarkSpeech

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

/** The speaker model for tests: stubs/model-repo/models.py's speaker(), padded (a doc string) to [size] bytes when given. */
internal fun speakerModel(dest: File, size: Long = 0): File {
    // Fails at once with a null pointer error if the resource is missing from the test classpath.
    val m = VpRulesTest::class.java.getResourceAsStream("/speaker.onnx")!!.readBytes()
    dest.parentFile?.mkdirs()
    // A size of 0 means the model is written unpadded.
    if (size == 0L) return dest.apply { writeBytes(m) }
    // ModelProto field 6 (doc_string): tag, varint length, the text
    var n = size - m.size - 5
    while (1 + varint(n).size + n + m.size < size) n++
    dest.outputStream().buffered().use { o -> o.write(m); o.write(0x32); o.write(varint(n)); repeat(n.toInt()) { o.write(' '.code) } }
    return dest
}

private fun varint(v: Long): ByteArray {
    val out = ArrayList<Byte>(); var x = v
    // Seven bits per byte, low bits first, with the high bit set on every byte but the last: 300
    // becomes 0xAC 0x02.
    while (x >= 0x80) { out += ((x and 0x7F) or 0x80).toByte(); x = x ushr 7 }
    out += x.toByte()
    return out.toByteArray()
}

/** The packaged speech (one speaker), and another speaker: the same speech with its spectrum 2.5 times higher. */
internal val voiceA: ShortArray = BenchmarkSpeech.read48k()
/**
 * Sample i takes voiceA[2.5·i] and wraps around, so sample 3 takes sample 7. The product is
 * computed in Long so that it*5 cannot overflow an Int.
 */
internal val voiceB = ShortArray(voiceA.size) { voiceA[(it * 5L / 2 % voiceA.size).toInt()] }

/** A voiceprint of [x] as Voiceprint.enroll makes it. */
internal fun reference(model: File, x: ShortArray): FloatArray = SpeakerEmbedder(model).use { e ->
    SpeakerGate.meanRef(SpeakerGate.enrollEmbeddings(e, FloatArray(x.size) { x[it] / 32768f }, Voiceprint.ENROLL_FLOOR_DB)).first
}

@RunWith(RobolectricTestRunner::class)
class VpRulesTest {
    /**
     * Written once per test instance to a temporary file that is deleted when the JVM exits.
     */
    private val model = speakerModel(File.createTempFile("speaker", ".onnx").apply { deleteOnExit() })

    @Test fun theGateWithoutItsModelOrVoiceprintPassesEverything() {
        val none = SpeakerGate { null }
        none.configure(true, 0.35f, reference(model, voiceA))
        // The check comes 300 ms after configure, so the gate must still be inactive then, not
        // only at once.
        Thread.sleep(300)
        assertFalse(none.active)
        assertTrue(none.pass(none.mark()))
        // The model is present but the reference is 128 zeros, which also leaves the gate inactive
        // and passing everything.
        val unEnrolled = SpeakerGate { model }.apply { configure(true, 0.35f, FloatArray(128)) }
        assertFalse(unEnrolled.active)
        assertTrue(unEnrolled.pass(unEnrolled.mark()))
        none.close(); unEnrolled.close()
    }

    @Test fun theUserThresholdIsClampedAndTheBlockThresholdSitsBelowIt() {
        val g = SpeakerGate { null }
        g.configure(false, 2f, null)
        // A user threshold of 2 is clamped to 0.95, and the block threshold sits 0.07 below it.
        assertEquals(0.95f, g.threshold)
        assertEquals(0.88f, g.blockThreshold, 1e-6f)
        g.configure(false, 0.06f, null)
        // A threshold of 0.06 gives a block threshold of 0.02.
        assertEquals(0.02f, g.blockThreshold, 1e-6f)
        g.close()
    }

    @Test fun theDecisionPassesAtOnceOnAClearScoreAndBlocksOnlyBelowTheBlockThresholdAfterTheHold() {
        // The pass threshold is 0.5 and the block threshold 0.43; a pass holds for 100 samples,
        // and scores older than 1000 samples count as stale.
        val d = VpDecision(0.5f, 0.43f, holdSamples = 100, staleSamples = 1000)
        // No score has been added yet.
        assertEquals(VpDecision.Verdict.NO_EVIDENCE, d.decide(0))
        d.add(0, 0.6f); d.add(50, 0.2f)                         // mean 0.40 < 0.43: blocking
        assertFalse(d.passing)
        assertEquals(VpDecision.Verdict.HOLD, d.decide(60))     // the pass at 0 still holds
        assertEquals(VpDecision.Verdict.BLOCK, d.decide(200))
        d.add(300, 0.56f)                                       // mean 0.38, but one chunk a margin over: passes at once
        assertTrue(d.passing)
        d.add(400, 0.2f)                                        // mean 0.38
        assertFalse(d.passing)
        d.add(500, 0.45f)                                       // mean 0.325 .. then 0.475, between the two: stays blocked
        d.add(600, 0.5f)
        assertFalse(d.passing)
        d.add(700, 0.5f)                                        // mean 0.5
        assertTrue(d.passing)
        // The last score, at 700, is 1300 samples old, past the stale limit of 1000.
        assertEquals(VpDecision.Verdict.NO_EVIDENCE, d.decide(2000))
        d.add(5000, 0.1f)                                       // after a gap the history restarts
        assertEquals(0.1f, d.smoothed)
        assertFalse(d.passing)
    }

    @Test fun theSuggestionSitsAStepUnderTheTenthPercentileWithinItsBounds() {
        // 19 scores and a NaN give no suggestion; the 20 scores below give one.
        assertNull(VpSuggest.suggest(List(19) { 0.8f } + Float.NaN))
        val r = VpSuggest.suggest(List(20) { 0.55f + it * 0.01f })!!
        // P10 is 0.56: less the margin, down to a step
        assertEquals(0.56f, r.low, 1e-6f)
        assertEquals(0.5f, r.thr)
        assertEquals(0, r.clamp)
        // All scores at 0.95 give 0.7 with clamp 1, i.e. the upper bound.
        assertEquals(0.7f to 1, VpSuggest.suggest(List(30) { 0.95f })!!.let { it.thr to it.clamp })
        // All scores at 0.1 give 0.25 with clamp −1, i.e. the lower bound.
        assertEquals(0.25f to -1, VpSuggest.suggest(List(30) { 0.1f })!!.let { it.thr to it.clamp })
    }

    @Test fun theCalibrationKeepsOneVoiceprintsScoresUpToItsCap() {
        val c = VpCalib(cap = 3)
        assertEquals(1, c.note(7, 0.5f))
        // A NaN score is not kept, and note returns 0.
        assertEquals(0, c.note(7, Float.NaN))
        assertEquals(2, c.note(7, 0.6f)); assertEquals(3, c.note(7, 0.7f))
        // The fourth score goes past the cap of 3 and is dropped.
        assertEquals(0, c.note(7, 0.8f))
        assertEquals(listOf(0.5f, 0.6f, 0.7f), c.snapshot(7))
        assertEquals(emptyList<Float>(), c.snapshot(8))
        assertEquals(1, c.note(8, 0.4f))                        // another voiceprint starts over
        assertEquals(emptyList<Float>(), c.snapshot(7))
        // Keys match for embeddings that differ only in the fifth decimal place.
        assertEquals(VpCalib.keyOf(floatArrayOf(0.12341f)), VpCalib.keyOf(floatArrayOf(0.12344f)))
    }
}
