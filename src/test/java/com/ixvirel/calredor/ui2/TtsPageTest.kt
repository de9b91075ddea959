/*
 * Walks the TTS page the way a user does, through the Screen helper: openPage launches the app,
 * opens the TTS tab and waits for the text field, and synthesize types into the "#1" field and
 * waits for the result line. Most tests call installPack before openPage, so the page finds its
 * model files already in TtsAssetStore.dir; the import test leaves them out. The checks read app
 * state behind the screen: the TtsLibrary entries and their files, the bytes written to the
 * AudioTrack shadow, the injection sink file and the SoundBoard lookup.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.ui.semantics.SemanticsProperties

import calredor.core.Wav

import com.ixvirel.calredor.Screen
import com.ixvirel.calredor.SoundBoard
import com.ixvirel.calredor.TtsAssetStore
import com.ixvirel.calredor.TtsLibrary
import com.ixvirel.calredor.inject.ShellInject

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The TTS page as a user goes through it: model import, synthesis, preview, send to mic, library, model deletion. */
@RunWith(RobolectricTestRunner::class)
class TtsPageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A relative path, read from the working directory the tests run in; installPack, sameFiles
     * and the zip test all take their model files from here.
     */
    private val pack = File("stubs/model-repo/site/tts")
    private fun texts() = Screen.texts()

    /** The page ends with the test, and what the app left queued on the main thread runs before the next test resets the looper. */
    @After fun close() = Screen.close()

    private fun openPage() {
        Screen.launch()
        Screen.click("TTS")
        // The text field's label showing is taken as the page being ready for typing and clicking.
        Screen.waitFor { "要读的文字" in texts() }
    }

    /** The stand-in repository's TTS pack, in place as a download or an import leaves it. */
    private fun installPack() = pack.copyRecursively(TtsAssetStore.dir(app), overwrite = true)

    private fun synthesize(text: String) {
        Screen.type("#1", text)
        Screen.click("开始合成")
        // Synthesis runs off the click, so the helper waits for the finished result line: one
        // starting with "平静 · " that also carries "用时".
        Screen.waitFor { texts().any { it.startsWith("平静 · ") && "用时" in it } }
    }

    /**
     * Compares every file named by TtsAssetStore.names byte for byte with the copy in the store,
     * using the name as the assertion message.
     */
    private fun sameFiles() = TtsAssetStore.names.forEach { assertArrayEquals(it, File(pack, it).readBytes(), File(TtsAssetStore.dir(app), it).readBytes()) }

    @Test fun importAZipOfTheModelFilesSkippingOthers() {
        val zip = File(app.cacheDir, "tts-pack.zip")
        // Each entry sits under a "pack/" folder and readme.md is added as an extra entry; any
        // name that is not a file in the pack gets the bytes of "?". The import must drop the
        // folder prefix and skip readme.md.
        ZipOutputStream(zip.outputStream()).use { z ->
            (TtsAssetStore.names + "readme.md").forEach { n ->
                z.putNextEntry(ZipEntry("pack/$n")); z.write(File(pack, n).takeIf { it.isFile }?.readBytes() ?: "?".toByteArray()); z.closeEntry()
            }
        }
        openPage()
        // Before the import the page counts 6 missing files, and the toast below reports 6
        // imported, matching the names the zip carries.
        assertTrue(texts().toString(), "还缺 6 个文件。从模型仓库一键下载（只下缺的），或导入模型 zip / 文件。" in texts())
        Screen.click("从手机导入")
        Screen.pick(zip)
        // The "not ready" line going away is the sign that every model file is in place.
        Screen.waitFor { "合成模型未就绪" !in texts() }
        assertEquals("已导入 6 个文件", ShadowToast.getTextOfLatestToast())
        sameFiles()
        assertFalse(File(TtsAssetStore.dir(app), "readme.md").exists())
        // With the models ready but no text typed, the button reads "请先输入文字" instead of "开始合成".
        assertTrue(texts().toString(), "开始合成" !in texts() && "请先输入文字" in texts())
    }

    @Test fun synthesizeAddsTheResultToTheLibrary() {
        installPack()
        openPage()
        synthesize("你好，世界。")
        val result = texts().first { it.startsWith("平静 · ") }
        val wav = Wav.read(TtsLibrary.list(app).single().file.readBytes())
        // The shown length is the stored sample count over the sample rate with two decimals: for
        // example 24000 samples at 16000 Hz gives "平静 · 1.50 秒".
        assertTrue(result, result.startsWith(String.format("平静 · %.2f 秒", wav.samples.size.toFloat() / wav.sampleRate)))
        // The library line counts entries against a cap of 10, the cap that the eviction test
        // below exercises.
        assertTrue(texts().toString(), "已加入常用语音" in texts() && "常用语音  1/10" in texts() && "你好，世界。" in texts())
    }

    @Test fun previewPlaysTheResult() {
        installPack()
        openPage()
        synthesize("你好。")
        val played = ByteArrayOutputStream()
        // The listener runs on the playback thread, so writes and reads of the buffer share one
        // lock.
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> synchronized(played) { played.write(b) } }
        Screen.click("试听")
        val want = Wav.read(TtsLibrary.list(app).single().file.readBytes()).samples
        // Two bytes go out per sample as 16-bit PCM, so 8000 samples means 16000 bytes. Waiting
        // for at least that many and then asserting equality also catches extra audio.
        Screen.waitFor { synchronized(played) { played.size() } >= want.size * 2 }
        assertEquals(want.size * 2, played.size())
    }

    @Test fun sendsTheResultIntoTheMicrophone() {
        installPack()
        openPage()
        synthesize("你好。")
        Screen.click("送麦")
        // It joins the sound board's 本地 under its text, and the injection sink receives it (SoundBoardTest compares it)
        val sink = ShellInject.file(app)
        // More than 44 bytes, the size of a plain WAV header, means sample data reached the sink.
        Screen.waitFor { SoundBoard.find(app, "本地/你好。") != null && sink.length() > 44 }
        assertTrue(SoundBoard.find(app, "本地/你好。") != null && sink.length() > 44)
    }

    @Test fun libraryCountsPlaysAndDeletes() {
        installPack()
        // 8000 samples at 16000 Hz is 0.5 s, and the "happy" style shows as "开心"; the entry starts
        // with no uses.
        val e = TtsLibrary.add(app, Wav.Audio(16000, FloatArray(8000) { (it % 40) / 40f }), "早上好", "happy")
        openPage()
        assertTrue(texts().toString(), "开心 · 0.5 秒 · 用过 0 次" in texts())
        Screen.click("试听")
        // Previewing an entry counts as one use.
        assertTrue(texts().toString(), "开心 · 0.5 秒 · 用过 1 次" in texts())
        Screen.click("删除")
        assertTrue(texts().toString(), "常用语音  0/10" in texts() && "早上好" !in texts())
        // Deleting from the page also removes the entry's audio file.
        assertFalse(e.file.exists())
    }

    @Test fun libraryKeepsTenAndDropsTheLeastUsedOldestFirst() {
        val a = Wav.Audio(16000, FloatArray(160) { 0.1f })
        // The 2 ms pauses give each entry and each use its own millisecond, so ordering by time
        // has no ties.
        val es = (0 until 10).map { TtsLibrary.add(app, a, "第$it", "neutral").also { Thread.sleep(2) } }
        // All used once but 3 and 5; of these two, 3 has gone unused the longer.
        es.filter { it !== es[3] && it !== es[5] }.forEach { TtsLibrary.touch(app, it); Thread.sleep(2) }
        // The eleventh entry pushes one out: among the entries with the fewest uses, 3 and 5, the
        // one unused for longer goes.
        TtsLibrary.add(app, a, "新的", "neutral")
        val left = TtsLibrary.list(app)
        assertEquals(10, left.size)
        // The newest entry is listed first.
        assertEquals("新的", left.first().preview)
        assertTrue(left.none { it.preview == "第3" } && left.any { it.preview == "第5" })
        assertFalse(es[3].file.exists())
    }

    @Test fun deleteModelsKeepsTheLibrary() {
        installPack()
        TtsLibrary.add(app, Wav.Audio(16000, FloatArray(160)), "留着", "neutral")
        openPage()
        // The delete button lies below the first screen, so it is scrolled into view before the
        // click.
        Screen.scrollTo("删除合成模型")
        Screen.click("删除合成模型")
        // This second "删除" confirms the dialog that the first click opens.
        Screen.click("删除")
        Screen.waitFor { "合成模型未就绪" in texts() }
        // The model folder is emptied, while the library entry added above stays.
        assertTrue(TtsAssetStore.dir(app).list()!!.isEmpty())
        assertEquals(listOf("留着"), TtsLibrary.list(app).map { it.preview })
    }

    @Test fun blankTextCannotBeSynthesized() {
        installPack()
        openPage()
        // Spaces and a newline alone count as blank text.
        Screen.type("#1", "  \n ")
        val button = Screen.find("请先输入文字")
        // The disabled flag may sit on the text node or on its parent button, so either is
        // accepted.
        assertTrue(SemanticsProperties.Disabled in button.config || SemanticsProperties.Disabled in button.parent!!.config)
        assertTrue(TtsLibrary.list(app).isEmpty())
    }
}
