/*
 * Tests ModelRepo, RepoShare and VoicePreview, plus MainViewModel's repository and download jobs,
 * under Robolectric. A local HTTP server per test serves the stubs/model-repo/site folder. The
 * pure rules (address normalising, share blocks and manifest checks) are called directly. The rest
 * goes through vm(), which adds repos and waits for loading to end. Jobs are awaited by waiting
 * for dlId to become null, so one finishes before the next starts.
 */
package com.ixvirel.calredor.repo

import com.ixvirel.calredor.FcpeStore
import com.ixvirel.calredor.Host
import com.ixvirel.calredor.Host.url
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.ModelStore
import com.ixvirel.calredor.Screen
import com.ixvirel.calredor.VoicePreviewPlayer

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File
import java.io.IOException

/** The repository's rules and the view model's download jobs, against the stand-in repository on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ModelRepoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = Host.repoServer()
    /**
     * Downloads are compared byte for byte with the files in this folder.
     */
    private val site = File("stubs/model-repo/site")

    @After fun stop() = server.stop(0)

    /** A view model with the stand-in repository added and its manifest loaded. */
    private fun vm(vararg urls: String) = MainViewModel(app).apply {
        (urls.ifEmpty { arrayOf(server.url) }).forEach { addRepo("", it) }
        // Waits until loading is over and there is either a manifest or a message. A failing repo
        // can leave the manifest null with only a message set.
        Screen.waitFor { !state.value.repoLoading && (state.value.manifest != null || state.value.repoMsg.isNotEmpty()) }
    }

    /**
     * A null dlId means no download job is running.
     */
    private fun MainViewModel.await() = Screen.waitFor { state.value.dlId == null }

    @Test fun pastedAddressesBecomeManifestUrls() {
        // normalizeInput cleans full-width slashes, a misspelt scheme, spaces and corner brackets.
        // manifestUrl then maps each host to a raw-file URL: GitHub and a bare owner/repo to
        // raw.githubusercontent on main, cnb.cool to git/raw on the branch given, modelscope to
        // resolve/master, and any other host by appending models.json.
        mapOf(
            " htps:／／github.com/Owner/Repo/ " to "https://raw.githubusercontent.com/Owner/Repo/main/models.json",
            "owner/repo" to "https://raw.githubusercontent.com/owner/repo/main/models.json",
            "https://cnb.cool/grp/voices/-/tree/dev" to "https://cnb.cool/grp/voices/-/git/raw/dev/models.json",
            "modelscope.cn/models/me/voices/files" to "https://modelscope.cn/models/me/voices/resolve/master/models.json",
            "「example.com/repo」" to "https://example.com/repo/models.json",
        ).forEach { (pasted, want) -> assertEquals(pasted, want, ModelRepo.manifestUrl(ModelRepo.normalizeInput(pasted))) }
    }

    @Test fun aShareBlockReadsBackAndAnAddedRepoIsNotAddedTwice() {
        // A share block is found even after other clipboard text. When a known repo, kept as
        // "o/r", matches it, the result is Exists instead of Filled. Plain text gives None.
        val block = RepoShare.format("官方", "https://github.com/o/r")
        assertEquals(RepoShare.Fill.Filled("官方", "https://github.com/o/r"), RepoShare.clipFill("看看这个\n$block", emptyList()))
        assertEquals(RepoShare.Fill.Exists("https://github.com/o/r"), RepoShare.clipFill(block, listOf("o/r")))
        assertEquals(RepoShare.Fill.None, RepoShare.clipFill("随便一段话", emptyList()))
    }

    @Test fun checkTellsWhatIsWrongWithAManifest() {
        fun err(text: String) = ModelRepo.checkText("u", text).error
        // A leading BOM and spaces are skipped before the HTML check. A Git LFS pointer, broken
        // JSON, an empty object and a model without an id each get their own error.
        assertTrue(err("\uFEFF <html>").contains("网页"))
        assertTrue(err("version https://git-lfs.github.com/spec/v1").contains("LFS"))
        assertTrue(err("{").contains("不是合法的 JSON"))
        assertTrue(err("{}").contains("没有任何内容"))
        assertTrue(err("""{"models":[{"name":"无 id"}]}""").contains("字段缺失"))
        // A manifest whose only model lacks files still passes, with a warning. A tts entry
        // without a size still parses.
        val c = ModelRepo.checkText("http://h/m.json", """{"models":[{"id":"a"}],"tts":[{"path":"t.onnx","url":"t.onnx","size":1}]}""")
        assertEquals("", c.error)
        assertTrue(c.warnings.toString(), c.warnings.any { it.startsWith("1 个音色没有 files") })
        assertEquals(1, ModelRepo.parse("http://h/m.json", """{"tts":[{"path":"t.onnx","url":"t.onnx"}]}""").tts.size)
    }

    @Test fun refreshMergesTheEnabledReposAndReportsTheOneThatFails() {
        // The second URL returns 404. The merged manifest holds the good repo's two voices in
        // manifest order, and repoMsg carries the failure.
        val vm = vm(server.url, server.url + "gone")
        assertEquals(listOf("atri48", "yui"), vm.state.value.manifest!!.models.map { it.id })
        assertTrue(vm.state.value.repoMsg, vm.state.value.repoMsg.contains("404"))
        // Turning off the first repo leaves only the failing one. The manifest then becomes null
        // and the message starts with the refresh-failure text.
        vm.toggleRepo(vm.state.value.repos.first())
        Screen.waitFor { vm.state.value.manifest == null }
        assertTrue(vm.state.value.repoMsg.startsWith("模型仓库刷新失败"))
    }

    @Test fun aVoiceInPartsIsJoinedIntoOneFileWithItsProgress() {
        val man = ModelRepo.fetch(server.url)
        val seen = ArrayList<Pair<Float, String>>()
        ModelRepo.download(app, man, man.models.first { it.id == "yui" }) { f, name -> seen += f to name }
        // The file the store finds must equal, byte for byte, the whole file in the site folder.
        assertArrayEquals(File(site, "files/yui_stream_netg.onnx").readBytes(), ModelStore.locate(app, "yui_stream_netg.onnx")!!.readBytes())
        // The missing base model first, then the voice, each file's share of the whole; 1 at the end.
        assertEquals(listOf("hubert_base.onnx", "yui_stream_netg.onnx", ""), seen.map { it.second }.distinct())
        // Progress never goes back. Its first value lies between 0.01 and 0.99, and its last is
        // exactly 1, reported with an empty name.
        assertTrue(seen.toString(), seen.zipWithNext().all { (a, b) -> a.first <= b.first } && seen.first().first in 0.01f..0.99f)
        assertEquals(1f, seen.last().first)
    }

    @Test fun aFileThatDoesNotMatchItsSha256IsRejected() {
        val dst = File(app.filesDir, "x.onnx")
        // A sha256 that does not match the served file makes receive throw an IOException and
        // leaves no file at dst.
        val e = runCatching { ModelRepo.receive(listOf(server.url + "files/hubert_base.onnx"), dst, 169, "00".repeat(32)) {} }
        assertTrue(e.exceptionOrNull() is IOException)
        assertFalse(dst.exists())
    }

    @Test fun aSignedLinkReachesTheServerWithItsEscapedQueryAsGiven() {
        // The handler answers 200 with one byte only when the raw query keeps its percent escapes
        // as sent. Any decoding or re-encoding by receive shows up as a 403 instead.
        server.createContext("/signed") { ex ->
            val ok = ex.requestURI.rawQuery == "sig=a%2Fb%3D"
            ex.sendResponseHeaders(if (ok) 200 else 403, if (ok) 1 else -1)
            ex.responseBody.use { if (ok) it.write(7) }
        }
        val dst = File(app.filesDir, "s.bin")
        ModelRepo.receive(listOf(server.url + "signed?sig=a%2Fb%3D"), dst, 1, "") {}
        assertArrayEquals(byteArrayOf(7), dst.readBytes())
    }

    @Test fun theSentenceTtsAndPitchModelsLandWhereTheirStoresFindThemAndTheSentenceModelIsDeleted() {
        val vm = vm()
        // Each download is awaited before the next one starts, so the jobs never overlap.
        for (download in listOf(vm::downloadFileModel, vm::downloadTts, vm::downloadPitch)) { download(); vm.await() }
        assertTrue(ModelStore.locate(app, "file_stream_full.onnx") != null && vm.state.value.ttsReady && FcpeStore.ready(app))
        // The delete request is an RModel for the sentence model, built from the manifest's file
        // entry. The status message must confirm it before the file is checked gone.
        vm.deleteModel(ModelRepo.RModel("file", "句级模型", "", "", "", vm.state.value.manifest!!.file))
        Screen.waitFor { vm.state.value.status.startsWith("已删除句级模型") }
        assertNull(ModelStore.locate(app, "file_stream_full.onnx"))
    }

    @Test fun aPreviewClipIsFetchedVerifiedAndPlayed() {
        Host.mediaPlayer()
        val vm = vm()
        // The first voice's preview clip for "female" is taken from the manifest.
        val clip = vm.state.value.manifest!!.models.first().preview.getValue("female")
        vm.previewVoice("atri48", "female", clip)
        val f = VoicePreview.cacheFile(File(app.cacheDir, "previews"), "atri48", "female")
        // The clip lands in a cache file named by voice and kind, and cacheHit checks that file
        // against the clip entry.
        Screen.waitFor { VoicePreview.cacheHit(f, clip) }
        assertTrue(VoicePreview.cacheHit(f, clip))
        Screen.waitFor { VoicePreviewPlayer.position() != null }
        assertEquals(500, VoicePreviewPlayer.position()!!.second)
    }
}
