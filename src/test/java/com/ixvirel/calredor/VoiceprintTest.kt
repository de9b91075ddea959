/*
 * Tests that run the voiceprint features as a user would: enrolling, the gate mode and the focus
 * mode, both from the settings page and in live voice change. Before each test the microphone
 * permission is granted; after each one MicInjector is stopped and then the screen is closed.
 * Audio and the speaker model come from the helpers in VpRulesTest.kt (speakerModel, voiceA,
 * voiceB, reference). Results are read from toasts, through the toast helper, and from
 * MainViewModel's state.
 */
package com.ixvirel.calredor

import android.Manifest
import android.app.Activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

import calredor.core.Wav

import com.ixvirel.calredor.Screen.tap
import com.ixvirel.calredor.inject.MicInjector
import com.ixvirel.calredor.inject.ShellInject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

import kotlin.math.sqrt

/** The voiceprint jobs as a user runs them from the settings page's 声纹 section. */
@RunWith(RobolectricTestRunner::class)
class VoiceprintTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var a: Activity
    private val vm get() = ViewModelProvider(a as ComponentActivity)[MainViewModel::class.java]

    @Before fun host() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * The live tests start MicInjector; stopping it here keeps its injection from running into the
     * next test.
     */
    @After fun leave() { MicInjector.stop(); Screen.close() }

    private fun launch() { a = Screen.launch().get() }

    /**
     * Waits up to ms for the latest toast to contain part, then returns its whole text, or an
     * empty string if no toast was shown.
     */
    private fun toast(part: String, ms: Long = 15_000): String {
        Screen.waitFor(ms) { ShadowToast.getTextOfLatestToast()?.contains(part) == true }
        return ShadowToast.getTextOfLatestToast() ?: ""
    }

    /** The CAM++ model's place, with the test speaker model at the size Voiceprint checks. */
    private fun installSpeaker() = speakerModel(File(ModelStore.internalDir(app), SpeakerEmbedder.MODEL), SpeakerEmbedder.SIZE)

    /** The Garronex focus models' places, zero-filled at their listed sizes. */
    private fun installFocusModels() {
        // Each listed model is written as a zero-filled file of its listed size, with the folder
        // created first.
        for (s in GarronexStore.MODELS) File(ModelStore.internalDir(app).apply { mkdirs() }, s.file).writeBytes(ByteArray(s.size.toInt()))
    }

    @Test fun enrollingRecordsTenSecondsAndSavesTheVoiceprint() {
        installSpeaker()
        // Two copies of voiceA, so the microphone has enough speech for a full enrollment.
        Host.mic(voiceA + voiceA, 48000)
        launch()
        tap("设置"); tap("录入声纹")
        Screen.waitFor { vm.state.value.vpMsg.startsWith("录入中") }
        assertTrue(Screen.texts().contains("停止录入"))
        assertEquals("声纹已录入", toast("声纹已录入"))
        assertTrue(Voiceprint.load(app)!!.windows >= Voiceprint.MIN_WINDOWS)
        assertTrue(Screen.texts().any { it.startsWith("声纹已录入：有效窗") })
    }

    @Test fun choosingTheGateOrTheFocusWithoutTheirModelsEndsAtTheDownloadAndKeepsTheModeOff() {
        launch()
        tap("设置"); tap("声纹门限")
        // No model is installed, so choosing the gate ends in a failed download.
        assertTrue(toast("下载失败").startsWith("声纹模型 下载失败："))
        tap("声纹聚焦")
        assertTrue(toast("声纹聚焦模型 下载失败").isNotEmpty())
        // Both failed choices leave the voiceprint mode at 0, and the page shows it as off.
        assertEquals(0, vm.vpMode())
        assertTrue(Screen.texts().contains("声纹功能已关闭"))
    }

    @Test fun theGateLowersAnotherVoiceInLiveVoiceChange() {
        Host.install(app)
        val model = installSpeaker()
        Voiceprint.saveComputed(app, reference(model, voiceA), 0.9f, 10)
        // 4 s of the owner's voice followed by 7 s of the other voice, 11 s in all at 48 kHz.
        Host.mic(voiceA.copyOf(4 * 48000) + voiceB.copyOf(7 * 48000), 48000)
        launch()
        tap("设置"); tap("声纹门限")
        Screen.waitFor { vm.vpMode() == 1 }
        tap("变声"); tap("开始变声")
        Screen.waitFor(30_000) { vm.state.value.liveOn }
        // Lets the live conversion run for 10.5 s; the condition is never true.
        Screen.waitFor(10_500) { false }
        tap("停止变声")
        // The live output is read back from the file that ShellInject writes.
        val out = Wav.read(ShellInject.file(app).readBytes()).samples
        fun rms(from: Double, to: Double) = out.copyOfRange((from * 48000).toInt(), (to * 48000).toInt()).let { x ->
            sqrt(x.sumOf { it.toDouble() * it } / x.size) }
        // the owner's 4 s pass; the other voice, once the gate has heard 2 s of it, comes out 20 dB lower
        val end = out.size / 48000.0
        // The last second against seconds 1.0 to 3.5: a level ratio of 0.1 gives −20 dB, which
        // passes the −15 dB check.
        val db = 20 * kotlin.math.log10(rms(end - 1.0, end) / rms(1.0, 3.5))
        assertTrue("$db dB", db < -15)
    }

    @Test fun theFocusModeEnrollmentRunsThroughTheSdkToItsModelCheck() {
        installFocusModels()
        launch()
        tap("设置"); tap("声纹聚焦")
        Screen.waitFor { vm.vpMode() == 2 }
        tap("录入声纹")
        // the stand-in engine gives the SDK its manifest: the file's hash is checked against the pinned one
        assertTrue(toast("录入失败").startsWith("录入失败：garronex-timbre-1: sha256 "))
        // The failure message also names the expected hash.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("expected fc94dfff533f1a4fb2abea172c1f5ff7a92cc00c6331275ea1a26e38f877b0e8"))
        assertTrue(Screen.texts().contains("还没有注册聚焦声纹"))
    }

    @Test fun theFocusModeInLiveVoiceChangeRunsThroughTheSdkToItsModelCheckAndLiveGoesOn() {
        installFocusModels()
        GarronexStore.printFile(app).apply { parentFile!!.mkdirs() }
            .writeText("""{"source": "enroll", "centers": [{"embedding": ${List(192) { 0.07 }}, "seconds": 8}]}""")
        // Committed before launch, so the app starts already in focus mode and live mode 1.
        Prefs.main(app).edit().putInt("vp_mode", 2).putInt("live_mode", 1).commit()
        Host.mic(voiceA, 48000)
        launch()
        tap("开始变声")
        Screen.waitFor(30_000) { vm.state.value.liveOn }
        // the focus model's hash is checked against the stand-in engine's manifest: the app says so, and goes on unfocused
        assertTrue(L.entries().any { it.level == 'W' && it.msg.startsWith("声纹聚焦：Garronex 模型加载失败（garronex-focus-1: sha256 ") })
        Screen.waitFor(1000) { false }
        // After the model failure live conversion stays on with no focus set, and the page shows
        // the plain voice state.
        assertTrue(MicInjector.liveOn && MicInjector.focus == null && Screen.texts().contains("实时变声中（普通音色）"))
        // More than 48000 bytes of output show that live audio kept flowing.
        assertTrue(ShellInject.file(app).length() > 48000)
    }

    @Test fun theSuggestedThresholdWaitsForEnoughLiveScores() {
        launch()
        Prefs.main(app).edit().putInt("vp_mode", 1).commit()
        // The mode is set after launch, so syncVp is needed for the view model to take it up.
        vm.syncVp()
        tap("设置"); tap("采用建议阈值")
        assertTrue(toast("实测相似度不足").isNotEmpty())
    }
}
