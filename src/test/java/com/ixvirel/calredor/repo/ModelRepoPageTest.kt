/*
 * Walks the settings page's model repository section under Robolectric the way a user does: a bad
 * address, a good one, adding it and downloading its first voice. It then checks the files on disk
 * and the voice page. Screen drives the clicks and typing and waits for texts. A local HTTP server
 * serves the stubs/model-repo/site folder. The steps must run in this order, since each one needs
 * the repository that the step before it checked or added.
 */
package com.ixvirel.calredor.repo

import com.ixvirel.calredor.Host
import com.ixvirel.calredor.Host.url
import com.ixvirel.calredor.ModelStore
import com.ixvirel.calredor.Screen

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

/** 设置 → 模型仓库, as a user goes through it, against the stand-in repository on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ModelRepoPageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created with each test instance and stopped in stop() together with the screen, so every
     * test gets its own server.
     */
    private val server = Host.repoServer()

    @After fun stop() { server.stop(0); Screen.close() }

    private fun texts() = Screen.texts()

    @Test fun checkAddAndDownloadAVoiceThatThenShowsOnTheMainPage() {
        Screen.launch()
        Screen.click("设置")
        // Nothing behind the address: the check's own error, not a crash.
        Screen.type("仓库地址", server.url + "nothing")
        Screen.click("验仓库")
        Screen.waitFor { texts().any { it.startsWith("打不开清单") } }
        // The error text must carry the 404 that the server returned for the missing manifest.
        assertTrue(texts().toString(), texts().any { it.startsWith("打不开清单") && "404" in it })

        Screen.type("仓库地址", server.url)
        Screen.click("验仓库")
        // The exact summary reads 2 voices, 2 assets and 1 base file, which has to match the
        // served models.json.
        Screen.waitFor { "2 个音色，2 个素材，基础文件 1 个" in texts() }
        assertTrue(texts().toString(), "2 个音色，2 个素材，基础文件 1 个" in texts())
        Screen.click("添加")
        // The voice list may start off screen, so every round of the wait scrolls to it first.
        Screen.waitFor { Screen.scrollTo("亚托莉"); "亚托莉" in texts() }
        Screen.click("下载")
        // The download is handed to DownloadService; the class name of the next started service
        // must be that one.
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        Screen.waitFor { "亚托莉 下载完成" in texts() }

        // The files are the manifest's, byte for byte, and ModelStore finds them.
        val man = JSONObject(File("stubs/model-repo/site/models.json").readText())
        // The expected files are the first base entry and the first file of the first model. Each
        // file's sha256 from the manifest is compared with the lowercase hex SHA-256 of the file
        // the store locates.
        val want = listOf(man.getJSONArray("base").getJSONObject(0), man.getJSONArray("models").getJSONObject(0).getJSONArray("files").getJSONObject(0))
        for (w in want) {
            val f = ModelStore.locate(app, w.getString("name"))!!
            assertEquals(w.getString("sha256"), java.security.MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) })
        }
        // Only the downloaded voice's id is listed as a voice.
        assertEquals(listOf("atri48"), ModelStore.voices(app))
        Screen.click("变声")
        // The voice page shows neither the no-voice notice nor the missing-base-model notice.
        assertTrue(texts().toString(), texts().none { it.startsWith("还没有音色") || it.startsWith("还缺基础模型") })
    }
}
