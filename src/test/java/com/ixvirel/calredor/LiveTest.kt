/*
 * Runs live voice change through the real MainActivity under Robolectric, with Host.mic feeding
 * the speech clip as the microphone and ShellInject's sink file collecting the injected output as
 * WAV. Each test sets preferences or installs models, launches, switches live mode on through
 * Screen taps, then compares the sink with the same stretch of the input by pitch, level or
 * energy. Properties read through vm and st follow the activity launched last, so launch has to
 * come first. After each test, MicInjector.stop and Screen.close stop the session and close the
 * windows so that the next test starts cleanly.
 */
package com.ixvirel.calredor

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

import calredor.core.BenchmarkSpeech
import calredor.core.Wav

import com.ixvirel.calredor.Screen.tap
import com.ixvirel.calredor.inject.MicInjector
import com.ixvirel.calredor.inject.ShellInject
import com.ixvirel.calredor.link.LinkHub

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import kotlin.math.sqrt

/** Live voice change as a user runs it on the voice page: the microphone in, the injection sink out. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val speech = BenchmarkSpeech.read48k()
    private lateinit var a: Activity
    /**
     * The view model is looked up from the activity on each read, so after a new launch it follows
     * the new activity.
     */
    private val vm get() = ViewModelProvider(a as ComponentActivity)[MainViewModel::class.java]
    private val st get() = vm.state.value
    private val sink get() = ShellInject.file(app)

    /**
     * Before each test, the speech clip becomes the microphone's 48 kHz input.
     */
    @Before fun host() = Host.mic(speech, 48000)

    @After fun leave() { MicInjector.stop(); Screen.close() }

    private fun launch(mic: Boolean = true) {
        // Without this grant, tapping the live switch makes the activity ask for RECORD_AUDIO, as
        // the permission test needs.
        if (mic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a = Screen.launch().get()
    }

    private fun live(sec: Long) {
        tap("开始变声")
        // Waits up to 30 s for the session to start, then lets it run for sec seconds: a condition
        // that never holds just runs the looper until the time is up.
        Screen.waitFor(30_000) { st.liveOn }
        Screen.waitFor(sec * 1000) { false }
    }

    /**
     * The sink's samples come back as floats on the same scale as a short divided by 32768.
     */
    private fun injected() = Wav.read(sink.readBytes()).samples
    private fun rms(x: FloatArray) = sqrt(x.sumOf { it.toDouble() * it } / x.size)

    /** Median pitch (Hz) of the voiced 40 ms frames, by autocorrelation. */
    private fun pitch(x: FloatArray): Double {
        // 1920 samples make 40 ms at 48 kHz; the frames do not overlap, and a partial frame at the
        // end is dropped.
        val fr = 1920
        val f0 = (0 until x.size - fr step fr).mapNotNull { at ->
            val s = x.copyOfRange(at, at + fr)
            fun ac(lag: Int) = (0 until fr - lag).sumOf { s[it].toDouble() * s[it + lag] }
            val e = ac(0)
            // Frames quieter than 0.02 RMS are left out as unvoiced.
            if (rms(s) < 0.02) return@mapNotNull null
            // Lags 96 to 686 cover about 500 Hz (48000 / 96) down to about 70 Hz (48000 / 686).
            val lag = (96..686).maxBy { ac(it) }
            // A frame counts as voiced only if its best lag keeps over 30% of the zero-lag energy;
            // a peak at lag 200 gives 240 Hz.
            if (ac(lag) > 0.3 * e) 48000.0 / lag else null
        }.sorted()
        // The middle of the sorted list is the median, and an input with no voiced frame ends in
        // an index error here.
        return f0[f0.size / 2]
    }

    @Test fun effectsModeInjectsTheVoiceAnOctaveUpUntilStopped() {
        // Mode 1 is the effects mode, and 12 semitones raise the voice by a factor of 2; both are
        // written before launch.
        Prefs.main(app).edit().putFloat("ai_semis", 12f).putInt("live_mode", 1).commit()
        launch()
        live(3)
        assertTrue(Screen.texts().contains("实时变声中（普通音色）"))
        tap("停止变声")
        assertFalse(st.liveOn)
        // After the stop, a 300 ms pause lets the writes in flight land; the sink must then not
        // grow in the next 500 ms.
        Screen.waitFor(300) { false }
        val len = sink.length()
        Screen.waitFor(500) { false }
        assertEquals(len, sink.length())
        val out = injected()
        assertTrue(out.size > 48000 * 2)
        // The input is the clip's start cut to the output's length, so both pitch estimates cover
        // the same stretch.
        val input = FloatArray(out.size) { speech[it] / 32768f }
        // An octave up is a ratio of 2.0, and 0.15 allows for the estimator's error.
        assertEquals(2.0, pitch(out) / pitch(input), 0.15)
    }

    @Test fun aChainSlotChangedWhileLiveActsAtOnce() {
        Prefs.main(app).edit().putInt("live_mode", 1).commit()
        launch()
        live(1)
        val before = injected().size
        // The change is made through the view model while the session runs.
        vm.setFx(13, -24f)
        Screen.waitFor(1000) { false }
        val out = injected()
        // the output gain slot takes the level down by 24 dB from the next hop on (each level against the input's)
        fun gain(at: Int) = rms(out.copyOfRange(at, at + 24000)) / rms(FloatArray(24000) { speech[at + it] / 32768f })
        // Compares the last half second now with the last half second before the change; a gain
        // falling from 1.0 to 0.063 gives 20·log10(0.063), about -24 dB.
        val db = 20 * kotlin.math.log10(gain(out.size - 24000) / gain(before - 24000))
        // Requiring less than -18 dB leaves room for windows that still hold audio from before the
        // change.
        assertTrue("$db dB", db < -18)
    }

    @Test fun aiModeInjectsTheConvertedVoiceAndTheLatencyCheckJudgesIt() {
        Host.install(app)
        launch()
        live(2)
        // The default mode with models installed runs the AI conversion, which reports a 250 ms
        // block and a real-time factor of at least zero.
        assertTrue(MicInjector.perfRtf >= 0f && MicInjector.perfBlk == 250)
        assertTrue(Screen.texts().contains("实时变声中（AI 音色）"))
        assertTrue(rms(injected()) > 0.01)
        // The latency self-check has to finish within 10 s and show the real-time rate line
        // together with its status, chip and output-device rows.
        tap("点按做延迟自检")
        Screen.waitFor(10_000) { Screen.texts().any { it.startsWith("实时率 ") } }
        assertTrue(Screen.texts().containsAll(listOf("运行状态", "芯片", "输出设备")))
    }

    @Test fun theLiveSwitchWithoutTheMicrophoneSaysSo() {
        launch(mic = false)
        tap("开始变声")
        val req = shadowOf(a).lastRequestedPermission
        // Answers the permission request the way a user denying it would.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Screen.idle()
        assertEquals("没有麦克风权限", ShadowToast.getTextOfLatestToast())
        // Neither the screen state nor the injector may be left live after a refusal.
        assertFalse(st.liveOn || MicInjector.liveOn)
    }

    @Test fun aSwitchRecordStartsOnTheLargerBlockUntilTheRecordsAreCleared() {
        Host.install(app)
        launch()
        // the auto pick (kept in the voice's pick cache, so every session below picks the same)
        live(1)
        val auto = MicInjector.perfBlk
        tap("停止变声")
        // Plants a switch record for this voice: the first word of the backend name, the
        // half-second generator and 500 ms, joined by '|'.
        MicInjector.livePrefs(app).edit().putString("switch_atri48", "${MicInjector.backend.substringBefore(' ')}|${LiveRvc.NETG_B50}|500").commit()
        live(1)
        // With the record present, the next session starts on the 500 ms block instead of the auto
        // pick.
        assertEquals(500, MicInjector.perfBlk)
        tap("停止变声")
        tap("清除切换记录")
        Screen.waitFor { ShadowToast.getTextOfLatestToast() != null }
        // Clearing reports how many records it removed, here the single one planted above.
        assertEquals("已清除 1 条切换记录", ShadowToast.getTextOfLatestToast())
        live(1)
        assertEquals(auto, MicInjector.perfBlk)
    }

    @Test fun audioReceivedOverTheLinkIsInjected() {
        launch()
        // One second of speech sent over the link in 10 ms hops (480 samples) at about real-time
        // pace, with no model installed.
        for (k in 0 until 100) { LinkHub.onRxPcm(speech.copyOfRange(k * 480, k * 480 + 480)); Thread.sleep(10) }
        // Waits up to 3 s for link reception to end, then 300 ms more for the sink to be written.
        Screen.waitFor(3000) { !MicInjector.rxActive }
        Screen.waitFor(300) { false }
        // all of it arrives (resampled to follow the sender's clock), then the sink closes
        fun energy(x: FloatArray) = x.sumOf { it.toDouble() * it }
        // Total energy, not mean level, is compared, so the sink has to hold all of the second
        // within 10%, resampled or not.
        assertEquals(1.0, energy(injected()) / energy(FloatArray(48000) { speech[it] / 32768f }), 0.1)
    }
}
