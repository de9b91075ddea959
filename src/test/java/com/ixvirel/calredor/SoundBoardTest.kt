/*
 * Drives the sound board through MainActivity as a user would: seeding the built-in effects,
 * importing and exporting sounds and packs, playing through the speaker, sending to the
 * microphone, shared files, and presets. Host.media points shared storage at a temp dir, and a
 * ShadowAudioTrack listener adds up the bytes played, so playback is measured in bytes. Screen
 * taps and picks files, and msg waits for the board's status message before the test checks it.
 * Each test starts the app with launch and waits for the nine built-in effects, and Screen.close
 * ends it.
 */
package com.ixvirel.calredor

import android.content.Intent
import android.net.Uri

import androidx.lifecycle.ViewModelProvider

import com.ixvirel.calredor.Screen.pick
import com.ixvirel.calredor.Screen.tap
import com.ixvirel.calredor.inject.ShellInject

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.zip.ZipFile

/** The sound board, sound packs, send to mic, presets and shared audio as a user runs them on MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SoundBoardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shared dir is wiped when the test object is built, so each test sees no earlier exports.
     */
    private val shared = File(System.getProperty("java.io.tmpdir"), "sound-board-shared").also { it.deleteRecursively() }
    /**
     * Sample audio files, resolved against the working directory.
     */
    private val beep = File("stubs/model-repo/site/sounds/beep.wav").absoluteFile
    private val female = File("stubs/model-repo/site/previews/atri48_female.wav").absoluteFile
    private lateinit var c: ActivityController<MainActivity>
    private val vm get() = ViewModelProvider(c.get())[MainViewModel::class.java]
    private val st get() = vm.state.value
    /**
     * Sizes of the buffers written to AudioTrack, read and written only under its lock because the
     * listener and the test both touch it.
     */
    private val played = ArrayList<Int>()

    @Before fun host() {
        Host.media(shared)
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> synchronized(played) { played += b.size } }
    }

    @After fun leave() = Screen.close()

    private fun bytes() = synchronized(played) { played.sum() }

    /** The app started, its built-in effects seeded. */
    private fun launch() {
        c = Screen.launch()
        // Nine is the number of built-in effects, so the board is only used once seeding has
        // finished.
        Screen.waitFor { st.sounds.size >= 9 }
    }

    /**
     * Waits until the status message starts with the given prefix, up to 10 s.
     */
    private fun msg(start: String) = Screen.waitFor { st.soundsMsg.startsWith(start) }

    private fun names(pack: String) = st.sounds.filter { it.pack == pack }.map { it.name }

    @Test fun theBuiltInEffectsAreSeededAtTheStartInTheirOrder() {
        launch()
        assertEquals(listOf("大笑", "鼓掌", "欢呼", "唏嘘", "哇哦", "叮", "失败", "冷笑话", "乌鸦"), names(SoundBoard.PACK_FX))
        // Seeding stores its version, 3, in the main prefs.
        assertEquals(3, Prefs.main(app).getInt("sfx_builtin_ver", 0))
    }

    @Test fun importsTwoWavsIntoAGroup() {
        launch()
        for ((i, f) in listOf(beep, female).withIndex()) {
            // "添加" also appears inside other labels, so the scroll target is the export button on
            // the same group.
            tap("添加", "导出")
            pick(f)
            // With nine built-ins, the count reaches 10 after the first import and 11 after the
            // second.
            Screen.waitFor { st.sounds.size == 10 + i }
        }
        assertEquals("已添加 1 个到「预设音效」", st.soundsMsg)
        // Both imports take the same name, so the second gets " (2)" added.
        assertEquals(listOf("素材", "素材 (2)"), names(SoundBoard.PACK_FX).drop(9))
        // The two files last 400 ms and 500 ms.
        assertEquals(listOf(400L, 500L), st.sounds.drop(9).map { it.durMs })
    }

    @Test fun importsAudioIntoLocalAndSaysWhatIsNotAudio() {
        launch()
        tap("导入音频")
        // A Markdown file is refused as not audio, and the refusal is also shown on screen.
        pick(File("README.md").absoluteFile)
        msg("已导入 0 个")
        assertEquals("已导入 0 个，失败：不是音频文件", st.soundsMsg)
        assertTrue(Screen.texts().contains("已导入 0 个，失败：不是音频文件"))
        tap("导入音频")
        pick(beep)
        msg("已导入 1 个")
        assertEquals(listOf("素材"), names(SoundBoard.PACK_LOCAL))
    }

    @Test fun playsASoundThroughTheSpeakerOnceOrInALoopUntilStopped() {
        launch()
        // 0.8 s of 48 kHz mono 16-bit audio is 0.8 × 48000 × 2 = 76800 bytes.
        tap("外放", "0.8 秒")
        Screen.waitFor { bytes() >= 76800 }
        // A further second without new bytes shows it played once.
        Screen.waitFor(1000) { false }
        assertEquals(76800, bytes())
        tap("改为循环")
        tap("外放", "0.8 秒")
        // In loop mode, more than three plays' worth of bytes must come through within 5 s.
        Screen.waitFor(5000) { bytes() > 76800 * 3 }
        tap("停止外放")
        Screen.waitFor(500) { false }
        val stopped = bytes()
        Screen.waitFor(500) { false }
        // No bytes may arrive after stopping, and the loop choice stays saved in prefs.
        assertTrue(stopped > 76800 * 3 && bytes() == stopped && Prefs.main(app).getBoolean("sfx_loop", false))
    }

    @Test fun previewsASoundAndStopsAtItsEnd() {
        launch()
        tap("试听")
        // While it plays, the preview is named as pack/name.
        assertEquals("效果包/大笑", st.sfxPreview)
        assertTrue(Screen.texts().contains("停止"))
        Screen.waitFor { st.sfxPreview == null }
        // The preview ends by itself after one full play of 76800 bytes.
        assertEquals(76800, bytes())
    }

    @Test fun sendsASoundIntoTheMicrophoneOfTheRecordingApp() {
        launch()
        tap("送麦")
        msg("送麦")
        assertEquals("送麦：大笑（0.8 秒）", st.soundsMsg)
        // The injection sink receives the sound as it is stored: 48 kHz mono 16-bit
        val pcm = SoundBoard.find(app, "效果包/大笑")!!.file.readBytes()
        val sink = ShellInject.file(app)
        Screen.waitFor { sink.length() >= 44 + pcm.size }
        assertTrue(sink.readBytes().copyOfRange(44, 44 + pcm.size).contentEquals(pcm))
    }

    @Test fun exportsAGroupAndImportsThePackAgain() {
        launch()
        tap("导出")
        msg("已导出")
        // The export goes to Download/CalreDor, named after the group with the .mim3 extension.
        assertEquals("已导出到 下载/CalreDor/预设音效.mim3", st.soundsMsg)
        val pack = File(shared, "Download/CalreDor/预设音效.mim3")
        tap("导入音效包")
        // A WAV picked as a pack is skipped for not being .mim3.
        pick(beep)
        msg("已导入 0 个")
        assertEquals("已导入 0 个，跳过 1 个非 .mim3", st.soundsMsg)
        tap("导入音效包")
        pick(pack)
        msg("已导入 9 个")
        // The imported pack's group has the same names and durations as the built-in effects that
        // were exported.
        assertEquals(names(SoundBoard.PACK_FX), names("预设音效"))
        assertEquals(st.sounds.filter { it.pack == SoundBoard.PACK_FX }.map { it.durMs }, st.sounds.filter { it.pack == "预设音效" }.map { it.durMs })
        // Shared to the app's sound-pack entry (.SfxImport), it is imported as a pack too
        c.newIntent(Intent(Intent.ACTION_SEND).setClassName(app, "com.ixvirel.calredor.SfxImport").setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pack)))
        msg("已导入 9 个音效")
    }

    @Test fun buildsAPackFromPickedFiles() {
        launch()
        tap("新建音效包")
        Screen.type("分组名", "铃声")
        Screen.type("作者", "我")
        for (f in listOf(beep, female)) { tap("添加音频"); pick(f) }
        // The entry-name field is only reached by scrolling once two files are listed.
        Screen.scrollTo("条目名")
        Screen.type("条目名", "嘀")
        tap("打包")
        msg("已打包")
        assertEquals("已打包到 下载/CalreDor/铃声.mim3", st.soundsMsg)
        ZipFile(File(shared, "Download/CalreDor/铃声.mim3")).use { z ->
            val m = JSONObject(z.getInputStream(z.getEntry("manifest.json")).reader().readText())
            assertEquals("铃声 我 2", "${m.getString("group")} ${m.getString("author")} ${m.getJSONArray("sounds").length()}")
            // The first entry takes its typed name, with the .mp3 extension in its file name.
            assertEquals("嘀.mp3", m.getJSONArray("sounds").getJSONObject(0).getString("file"))
            // The entry's bytes are the picked file's bytes as they are.
            assertTrue(z.getInputStream(z.getEntry("嘀.mp3")).readBytes().contentEquals(beep.readBytes()))
        }
    }

    @Test fun renamesAndDeletesASoundButNotABuiltInOne() {
        // Imported before launch, so the board lists both local sounds when it starts.
        SoundBoard.importFile(app, beep, SoundBoard.PACK_LOCAL, "嘀")
        SoundBoard.importFile(app, beep, SoundBoard.PACK_LOCAL, "嘟")
        launch()
        // Built-in sounds have no rename-or-delete button.
        assertTrue(Screen.texts().none { it == "改名或删除 大笑" })
        tap("改名或删除 嘀")
        Screen.type("新名字", "嘟")
        Screen.click("改名")
        // Renaming to a name the group already uses is refused with a toast.
        assertEquals("改名失败：已有同名的声音", ShadowToast.getTextOfLatestToast())
        tap("改名或删除 嘀")
        Screen.type("新名字", "叮咚")
        Screen.click("改名")
        assertEquals(setOf("嘟", "叮咚"), names(SoundBoard.PACK_LOCAL).toSet())
        for (n in listOf("叮咚", "嘟")) { tap("改名或删除 $n"); Screen.click("删除") }
        assertEquals(emptyList<String>(), names(SoundBoard.PACK_LOCAL))
        // Deleting the last local sound also removes the local pack's directory.
        assertTrue(!File(SoundBoard.dir(app), SoundBoard.PACK_LOCAL).exists())
    }

    @Test fun aSharedWavLandsUnderLocal() {
        launch()
        c.newIntent(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("audio/wav")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(female)))
        msg("已导入")
        assertEquals("已导入 1 个到本地音频", st.soundsMsg)
        // A shared WAV is named after its file name without the extension.
        assertEquals(listOf("atri48_female"), names(SoundBoard.PACK_LOCAL))
        // QQ / WeChat voice (SILK) is named, not handed to a decoder that can't read it
        val silk = File(app.cacheDir, "voice.amr").apply { writeBytes("\u0002#!SILK_V3 ....".toByteArray()) }
        c.newIntent(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("audio/amr")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(silk)))
        msg("导入失败")
        assertTrue(st.soundsMsg, st.soundsMsg.startsWith("导入失败：这是 QQ/微信的 SILK 语音"))
    }

    @Test fun savesAPresetAndAppliesItThroughItsShareCode() {
        launch()
        // The pitch is changed before saving, so the preset holds -5 semitones.
        vm.setPitch(-5f)
        Screen.scrollTo("我的预设")
        Screen.type("预设名", "低沉")
        tap("保存预设")
        Screen.scrollTo("低沉")
        tap("分享")
        // Sharing copies the preset's code, which pasting reads back below.
        assertEquals("已复制预设分享码", ShadowToast.getTextOfLatestToast())
        tap("删除")
        // With the preset deleted and the pitch back at 0, only the pasted code can bring the -5
        // back.
        vm.setPitch(0f)
        tap("粘贴分享码")
        assertEquals("已导入预设「低沉」", ShadowToast.getTextOfLatestToast())
        Screen.scrollTo("低沉")
        tap("应用")
        assertEquals(-5f, st.pitchSemis)
        // Saved presets are stored as JSON under the user_presets_1 key.
        assertTrue(Prefs.main(app).getString("user_presets_1", "")!!.contains("\"name\":\"低沉\""))
    }
}
