/*
 * Tests that drive MainActivity's voice page through the Screen helpers (tap, pick, waitFor,
 * scrollTo) and check both the MainViewModel state and the texts on screen. Before each test
 * Host.media points shared storage at a temporary folder, and each test installs models with
 * Host.install if it needs them. It then launches, acts, and waits on a state flag such as
 * converting, clipConverting or calibrating before asserting. The view model is looked up from the
 * launched activity, so launch must run before vm or st is read, and Screen.close ends each test.
 */
package com.ixvirel.calredor

import android.Manifest
import android.app.Activity

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider

import calredor.core.BenchmarkSpeech
import calredor.core.Wav

import com.ixvirel.calredor.Screen.pick
import com.ixvirel.calredor.Screen.tap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

import java.io.File

/** The voice page's jobs as a user runs them on MainActivity, with the stand-in repository's models installed. */
@RunWith(RobolectricTestRunner::class)
class VoicePageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val speech = File("src/main/resources/calredor/bench-speech.wav").absoluteFile
    /**
     * JUnit builds a new instance for each test, so every test starts with this shared media
     * folder emptied.
     */
    private val shared = File(System.getProperty("java.io.tmpdir"), "voice-page-shared").also { it.deleteRecursively() }
    private lateinit var a: Activity
    /**
     * ViewModelProvider returns the view model the activity already holds; reading it before
     * launch sets a throws, since a is lateinit.
     */
    private val vm get() = ViewModelProvider(a as ComponentActivity)[MainViewModel::class.java]
    /**
     * A getter, so every read inside a waitFor lambda sees the latest state rather than a copy
     * taken once.
     */
    private val st get() = vm.state.value

    @Before fun host() = Host.media(shared)

    private fun launch() { a = Screen.launch().get() }

    @After fun leave() = Screen.close()

    @Test fun choosesTheVoiceAndSetsPitchAndVolume() {
        Host.install(app, "hubert_base.onnx", "atri48_stream_netg.onnx", "yui_stream_netg.onnx")
        launch()
        tap("选用")
        assertEquals("yui", ModelStore.currentVoice(app))
        // Each button opens a dialog with a text field: the test waits for a node with SetText,
        // calls that action directly, then confirms.
        for ((button, value) in listOf("调整音调" to "3", "调整音量" to "-6")) {
            tap(button)
            Screen.waitFor { Screen.nodes().any { SemanticsActions.SetText in it.config } }
            Screen.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
            Screen.click("确定")
        }
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("+3 半音", "输入增益 -6 dB")))
        // The pitch is saved under ai_semis as 3f, so the dialog's text reaches the preferences as
        // a number.
        assertEquals(3f, Prefs.main(app).getFloat("ai_semis", 0f))
    }

    @Test fun convertsAPickedFileThenPlaysAndExportsTheResultAndCancelsALongerOneBetweenSegments() {
        var bytes = 0
        // Counts the bytes written to any AudioTrack during the test; playback below is checked
        // against this total.
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> bytes += b.size }
        Host.install(app)
        launch()
        tap("选择音频")
        pick(speech)
        Screen.waitFor(30_000) { !st.converting }
        val w = Wav.read(st.lastResultFile!!.readBytes())
        assertEquals(40000, w.sampleRate)
        // 6.0 s within 0.01 s at 40000 Hz, about 240000 samples.
        assertEquals(6.0, w.samples.size / 40000.0, 0.01)
        assertTrue(st.status, st.status.startsWith("转换完成") && "RTF=" in st.status)

        tap("播放")
        Screen.waitFor(30_000) { !vm.player.isPlaying("result") }
        // 6 s × 40000 × 2 = 480000 bytes: two bytes for each sample of the result.
        assertEquals(6 * 40000 * 2, bytes)

        val name = st.lastResultFile!!.nameWithoutExtension
        tap("导出 WAV")
        Screen.waitFor(30_000) { "已导出" in st.status }
        // The WAV export's status names the shared path built from the result file's base name.
        assertEquals("已导出到 音乐/CalreDor/$name.wav", st.status)
        tap("导出 m4a")
        Screen.waitFor(30_000) { ".m4a" in st.status }
        val m4a = File(shared, "Music/CalreDor/$name.m4a")
        // The m4a lands both in shared Music/CalreDor and in the app's own output folder.
        assertTrue(st.status, m4a.length() > 0 && File(AudioIo.outputDir(app), "$name.m4a").isFile)

        val long = File(app.cacheDir, "long.wav")
        val s = BenchmarkSpeech.read48k()
        // The packaged speech repeated four times, with 16-bit values scaled into [-1, 1) by
        // dividing by 32768.
        Wav.write(long, FloatArray(s.size * 4) { s[it % s.size] / 32768f }, 48000, 0.5f)
        // Taken before the long conversion starts, so the later comparison shows that cancelling
        // left no new output file.
        val before = AudioIo.outputDir(app).list()!!.toSet()
        tap("选择音频")
        pick(long)
        tap("取消转换")
        Screen.waitFor(30_000) { !st.converting }
        assertEquals("已取消转换", st.status)
        assertEquals(before, AudioIo.outputDir(app).list()!!.toSet())
    }

    @Test fun withoutTheSentenceModelConversionWarns() {
        launch()
        tap("选择音频")
        pick(speech)
        Screen.waitFor(30_000) { !st.converting }
        // Without Host.install no sentence model is present, and the conversion ends in an error
        // instead of a result.
        assertTrue(st.error, st.error!!.startsWith("转换失败：还没有句级模型"))
        // Scrolls first so the error text is on screen before the texts are read.
        Screen.scrollTo("转换失败")
        assertTrue(Screen.texts().any { it.startsWith("转换失败：还没有句级模型") })
    }

    @Test fun recordsAClipAndConvertsItInBothModes() {
        Host.mic(BenchmarkSpeech.read48k(), 48000)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Host.install(app)
        launch()
        tap("录一段")
        // The condition is never true, so this only lets about a second of recording run.
        Screen.waitFor(1000) { false }
        tap("停止录音")
        Screen.waitFor(30_000) { st.clipRaw != null }
        val raw = Wav.read(st.clipRaw!!.readBytes()).samples.size
        tap("AI 变声")
        Screen.waitFor(30_000) { !st.clipConverting }
        assertEquals("转换完成，点 ▶ 播放", st.status)
        // The AI conversion keeps the raw clip's sample count.
        assertEquals(raw, Wav.read(st.clipFile!!.readBytes()).samples.size)
        tap("效果变声")
        Screen.waitFor(30_000) { !st.clipConverting }
        assertEquals("已按当前音色重新转换，点 ▶ 播放", st.status)
        assertEquals(2, st.clipFile!!.parentFile!!.list()!!.size)
    }

    @Test fun aClipWhoseMicrophoneFailsSaysSo() {
        // Opening the microphone throws IllegalStateException("mic busy"), and its message reaches
        // the status text.
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider { error("mic busy") }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        tap("录一段")
        Screen.waitFor(30_000) { !st.clipRecording }
        assertEquals("录音失败：mic busy", st.status)
    }

    @Test fun importsAnIndexForTheVoiceItsNameNames() {
        Host.install(app)
        launch()
        tap("导入索引")
        pick(File(Host.models, "atri48.index"))
        Screen.waitFor(30_000) { "索引" in st.status }
        // The voice name comes from the file name atri48.index, and the saved file below is named
        // after that voice.
        assertEquals("已为 atri48 导入索引：保留 16 条 × 768 维", st.status)
        assertTrue(File(ModelStore.internalDir(app), "atri48_stream_index.bin").isFile)
    }

    @Test fun calibratesTheVoiceAndKeepsTheWinner() {
        Host.install(app, "hubert_base.onnx", "fcpe_q8.onnx", "atri48_stream_netg.onnx")
        launch()
        tap("测速")
        Screen.waitFor(240_000) { !st.calibrating }
        assertTrue(st.calReport, st.calReport.startsWith("本音色测速结果\natri48_stream_netg.onnx"))
        // Exactly one profile file remains after calibration, with the txt extension.
        assertEquals(listOf("txt"), File(ModelStore.internalDir(app), "rvc-profiles").listFiles()!!.map { it.extension })
    }
}
