/*
 * Exercises two settings sections of MainActivity under Robolectric: importing a .pth voice, and
 * downloading and managing the NPU runtime. settings() launches the activity and opens settings.
 * Files are picked through Screen, and results are read from toasts or from the activity's
 * MainViewModel. The screen is closed after every test, and the NPU test stops its own server.
 */
package com.ixvirel.calredor.ui2

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

import calredor.core.Wav

import com.ixvirel.calredor.Host
import com.ixvirel.calredor.Host.url
import com.ixvirel.calredor.MainActivity
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.ModelStore
import com.ixvirel.calredor.QnnPack
import com.ixvirel.calredor.Screen

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

import java.io.File

/** 设置 → 导入音色 and NPU 加速, as a user goes through them on MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LocalModelSectionsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var c: ActivityController<MainActivity>
    /**
     * Fetched through the activity's ViewModelProvider, so it is the same view model the screen
     * uses. It is valid only after settings() has set c.
     */
    private val vm get() = ViewModelProvider(c.get() as ComponentActivity)[MainViewModel::class.java]
    private fun texts() = Screen.texts()

    @After fun leave() = Screen.close()

    private fun settings() {
        c = Screen.launch()
        Screen.click("设置")
    }

    /** Picks [f] as the .pth and waits for the import's message. */
    private fun importPth(f: File): String {
        // The toast count is taken before the pick, so the wait ends on a new toast rather than an
        // older one. The wait lasts up to 30 seconds.
        val toasts = ShadowToast.shownToastCount()
        Screen.scrollTo("选择 .pth")
        Screen.click("选择 .pth")
        Screen.pick(f)
        Screen.waitFor(30_000) { ShadowToast.shownToastCount() > toasts }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun anImportedPthIsAVoiceThatConvertsAClip() {
        // Installs these two model files before the import.
        Host.install(app, "hubert_base.onnx", "fcpe_q8.onnx")
        Host.media(File(app.cacheDir, "shared"))
        settings()
        assertEquals("已导入音色 demo", importPth(File("stubs/model-repo/pth/demo.pth")))
        assertEquals(listOf("demo"), ModelStore.voices(app))
        // The import writes the voice as this ONNX file in the internal model folder.
        assertTrue(File(ModelStore.internalDir(app), "demo_stream_netg_b50_l55.onnx").isFile)
        Screen.click("变声")
        Screen.waitFor { "当前音色" in texts() }
        // The voice list's first entry comes right after the 本地音色 label.
        assertEquals(texts().toString(), "demo", texts()[texts().indexOf("本地音色") + 1])   // the voice list
        // A clip as a recording leaves it, converted with the imported voice.
        val raw = File("src/main/resources/calredor/bench-speech.wav").absoluteFile
        // Puts the clip into the state directly, as a recording would.
        vm._state.value = vm.state.value.copy(clipRaw = raw)
        Screen.scrollTo("AI 变声")
        Screen.click("AI 变声")
        Screen.waitFor(30_000) { !vm.state.value.clipConverting }
        val out = Wav.read(vm.state.value.clipFile!!.readBytes()).samples
        // The output keeps the input's sample count, and a peak above 0.05 shows it is not silent.
        assertEquals(Wav.read(raw.readBytes()).samples.size, out.size)
        assertTrue(out.maxOf { kotlin.math.abs(it) } > 0.05f)
    }

    @Test fun whatCannotBeImportedShowsWhy() {
        settings()
        // Each rejected file's reason shows in the toast, and no voice is added.
        assertEquals("导入失败：不支持无音高（f0=0）模型", importPth(File("stubs/model-repo/pth/nof0.pth")))
        assertEquals("导入失败：不是 .pth 模型（不是 PyTorch 的 zip 存档）", importPth(File("src/main/resources/calredor/bench-speech.wav")))
        assertEquals(emptyList<String>(), ModelStore.voices(app))
        // Nothing left behind: the work folder with the copied .pth goes either way
        assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.startsWith("pthimport-") })
    }

    @Test fun npuRuntimeDownloadRunsToItsHashCheck() {
        // The chip model is set before launch so the section lists its runtime entry, with the
        // size shown below.
        ShadowBuild.setSystemOnChipModel("SM8650")
        val server = Host.repoServer(File("stubs/model-repo/maven").absoluteFile)
        try {
            settings()
            Screen.scrollTo("Maven 镜像")
            assertTrue(texts().toString(), "芯片 SM8650（V75） · 38.0 MB" in texts())
            // The mirror address is typed without its trailing slash.
            Screen.type("Maven 镜像", server.url.trimEnd('/'))
            Screen.click("下载运行库")
            Screen.waitFor(30_000) { vm.state.value.dlId == null }
            Screen.scrollTo("校验不符")
            // The served file fails its hash check, and the message shows a 64-digit lowercase hex
            // hash.
            assertTrue(texts().toString(), texts().any { Regex("NPU 运行库下载失败：libQnnSystem.so 校验不符（[0-9a-f]{64}）").matches(it) })
            Screen.click("校验")
            Screen.waitFor { "校验不通过" in vm.state.value.npuMsg }
            // Verifying afterwards reports the file that was not kept.
            assertEquals("校验不通过：缺少 libQnnSystem.so", vm.state.value.npuMsg)
            Screen.click("删除")
            assertEquals("已删除 NPU 运行库", vm.state.value.npuMsg)
            // Deleting removes the V75 runtime folder.
            assertTrue(!QnnPack.appDir(app, "V75").exists())
        } finally { server.stop(0) }
    }
}
