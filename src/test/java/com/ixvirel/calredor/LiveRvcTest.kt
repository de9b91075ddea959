/*
 * Checks LiveRvc on models that Host installs: the automatic tier screening, fixed tiers, the
 * silence gate, phase lock, index retrieval, block calibration, reloading once a missing model
 * appears, and block streaming through VcEngineAdapter. Each engine comes from engine(), whose
 * loader resolves model names through ModelStore. Most tests configure an engine with tune, flags
 * or configureTrial, then call load, then run offline or quickTrial, and release the engine at the
 * end. Loading fails with a message that names the missing file, and the same engine can load
 * again later.
 */
package com.ixvirel.calredor

import android.app.Application
import android.content.Context

import calredor.core.BenchmarkSpeech
import calredor.core.CpuPolicy
import calredor.core.FaissImport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

import java.io.File

/** The engine's rules on the stand-in models: tiers, the silence gate, phase lock, retrieval, calibration blocks, streaming. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveRvcTest {
    /**
     * Under Config(application = Application::class) this is a plain Application, not the app's
     * own class.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * 48 kHz samples, so 48000 of them make one second and 480 make 10 ms.
     */
    private val speech = BenchmarkSpeech.read48k()

    /**
     * Names that begin with atri48_stream go through ModelStore.voiceFile with the chosen voice;
     * other names, such as the HuBERT and pitch models, are located unchanged.
     */
    private fun engine(voice: String = "atri48") = LiveRvc {
        ModelStore.locate(ctx, if (it.startsWith("atri48_stream")) ModelStore.voiceFile(voice, it) else it)
    }

    @Test fun autoTierScreensEachModelOnceAndFixedTiersTakeTheirBlock() {
        Host.install(ctx)
        val cache = File(ctx.filesDir, "pick.txt")
        // With pickCache set, load records each screened candidate in the cache file as one line
        // of the form name@blockMs=result.
        val auto = engine().also { it.pickCache = cache; it.load {} }
        // Four candidates are screened, each once and in this order: NETG at 300 and 250, NETG_B50
        // at 500, then the compat generator at 300.
        assertEquals(listOf("${LiveRvc.NETG}@300", "${LiveRvc.NETG}@250", "${LiveRvc.NETG_B50}@500", "atri48_stream_netg_compat.onnx@300"),
            cache.readLines().map { it.substringBefore('=') })
        // A fixed tier skips the screening, and with tier 2 the loaded engine's BLOCK reads 50.
        val saving = engine().also { it.tune(2, -80f, 1, 1); it.load {} }
        assertEquals(50, saving.BLOCK)
        // After load, a tune call with a different first argument returns true.
        assertTrue(saving.tune(1, -80f, 1, 1))
        listOf(auto, saving).forEach { it.release() }
    }

    @Test fun quietBlocksComeOutSilentAndSpeechDoesNot() {
        Host.install(ctx)
        val e = engine().also { it.gateDb = -50f; it.load {} }
        // Two seconds of input: the first second is all zeros, and the second second is speech
        // copied from the clip's start.
        val input = ShortArray(96000).also { speech.copyInto(it, 48000, 0, 48000) }
        val out = e.offline(input) {}
        // Only the first 0.75 s (36000 samples) must be silent, and only the last 0.75 s must
        // carry speech, which leaves a quarter second on each side of the boundary for the
        // engine's delay.
        assertTrue(out.copyOfRange(0, 36000).all { it.toInt() == 0 })
        assertTrue(out.copyOfRange(60000, 96000).any { it > 100 })
        e.release()
    }

    @Test fun phaseLockRewritesTheGeneratorToTakeItsStartPhase() {
        // Only the HuBERT, pitch and base generator files are installed, so this is the generator
        // that phase lock rewrites.
        Host.install(ctx, "hubert_base.onnx", "fcpe_q8.onnx", "atri48_stream_netg.onnx")
        val e = engine().also { it.phaseLock = true; it.load {} }
        // The rewritten generator is saved in the internal model dir as a separate .pl.onnx file.
        assertTrue(File(ModelStore.internalDir(ctx), "atri48_stream_netg.pl.onnx").isFile)
        assertTrue(e.benchSummary, "相位锁定" in e.benchSummary)
        assertTrue(e.offline(speech.copyOf(48000)) {}.any { it > 100 })
        e.release()
    }

    @Test fun retrievalPullsFeaturesTowardTheIndex() {
        Host.install(ctx, "hubert_base.onnx", "fcpe_q8.onnx", "atri48_stream_netg.onnx")
        val clip = speech.copyOf(48000)
        // This run has no index installed, and its engine is released before the index is written,
        // so the plain output is not affected by retrieval.
        val plain = engine().also { it.load {} }.let { e -> e.offline(clip) {}.also { e.release() } }
        // FaissImport converts the voice's Faiss index into the LiveRvc.INDEX file that load looks
        // for in the internal dir.
        File(Host.models, "atri48.index").inputStream().use { FaissImport.convert(it, File(ModelStore.internalDir(ctx), LiveRvc.INDEX)) }
        // indexRate 1 gives retrieval its full weight, so its output has to differ from the plain
        // run on the same clip.
        val e = engine().also { it.indexRate = 1f; it.protect = 0.5f; it.load {} }
        assertTrue(e.benchSummary, "检索" in e.benchSummary)
        assertFalse(plain.contentEquals(e.offline(clip) {}))
        e.release()
    }

    @Test fun calibrationOfAHalfSecondModelAtAnotherBlockIsAMismatchAndMissingModelsAreNamed() {
        // Only the half-second generator is installed, so the first load fails before any trial.
        Host.install(ctx, "atri48_stream_netg_b50_l55.onnx")
        // The trial profile asks NETG_B50 for a 300 ms block.
        val e = engine().also { it.configureTrial(RvcProfile(LiveRvc.NETG_B50, 300, "ORT", 1, 1, true, CpuPolicy.SYSTEM)) }
        val missing = runCatching { e.load {} }.exceptionOrNull()!!
        assertTrue(missing.message, LiveRvc.HUBERT in missing.message!!)
        Host.install(ctx)
        e.load {}
        // Once everything is installed, quickTrial throws RvcBlockMismatch reporting the 500 ms
        // that the model actually takes, not the 300 ms asked for.
        assertEquals(500, (runCatching { e.quickTrial() }.exceptionOrNull() as RvcBlockMismatch).actualMs)
        e.release()
    }

    @Test fun loadsAgainOnceAMissingPitchModelIsInstalled() {
        // HuBERT and the generator are present, but the pitch model FcpeStore.FILE is not.
        Host.install(ctx, LiveRvc.HUBERT, LiveRvc.NETG)
        val e = engine().also { it.tune(1, -80f, 1, 1) }
        assertTrue(runCatching { e.load {} }.exceptionOrNull()!!.message!!.contains(FcpeStore.FILE))
        Host.install(ctx, FcpeStore.FILE)
        // The same engine that failed before now loads and converts speech.
        e.load {}
        assertTrue(e.offline(speech.copyOf(48000)) {}.any { it > 100 })
        e.release()
    }

    @Test fun streamsForALinkPeerBlockByBlock() {
        Host.install(ctx)
        val vm = MainViewModel(ctx as Application)
        // The adapter wraps an engine fixed at tier 1, whose block start() reports as 300 ms.
        val adapter = VcEngineAdapter("atri48", engine().also { it.tune(1, -80f, 1, 1) }, UiState(), vm)
        val out = ArrayList<ShortArray>()
        val timing = ArrayList<Pair<Long, Long>>()
        // onBlock may be called while the test thread is still feeding, so the list is only
        // touched under its lock.
        adapter.onBlock = { r0, r1, _, _, _, _ -> synchronized(timing) { timing += r0 to r1 } }
        adapter.start({}) { synchronized(out) { out += it } }
        assertEquals(300, adapter.blockMs)
        var pos = 0
        while (pos < 48000 * 2) {
            // Each feed passes a 10 ms hop (480 samples) and the stream position just after it,
            // e.g. 480 for the first hop and 96000 for the last.
            adapter.feed(speech.copyOfRange(pos, pos + 480), pos + 480)
            pos += 480
            // A 5 ms pause per 10 ms hop feeds the two seconds faster than real time.
            Thread.sleep(5)
        }
        // The 500 ms wait lets the last queued blocks finish before stop.
        Thread.sleep(500)
        adapter.stop()
        // Each output block holds 300 ms at 48 kHz, which is 14400 samples, and two seconds of
        // input must yield at least four blocks.
        assertTrue(out.size >= 4 && out.all { it.size == 14400 })
        // each block maps back to the 300 ms of the peer's stream it came from
        assertTrue(timing.toString(), timing.all { (a, b) -> b - a == 14400L })
    }
}
