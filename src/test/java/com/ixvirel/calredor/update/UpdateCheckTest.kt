/*
 * Tests the About page's update check against a local HttpServer that the user mirror setting
 * points at. mirror starts the server and keeps it for the @After stop, and the feed JSON is
 * chosen by the last path segment of each request. Updater keeps its state and dialog flag in
 * shared flows, so @Before resets them. Each test sets the mirror before opening About, because
 * opening it starts a check whose result the test then waits for with until, which polls for up to
 * 15 s.
 */
package com.ixvirel.calredor.update

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.Screen
import com.ixvirel.calredor.ui2.V2App
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The update check as About runs it, through a custom mirror (the user's setting) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null

    /** A mirror that serves the feeds by file name: `<mirror>/https://github.com/.../update-feed/<name>`. */
    private fun mirror(feeds: Map<String, String>): String {
        // Port 0 lets the system pick a free loopback port.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            val body = feeds[ex.requestURI.path.substringAfterLast('/')]?.toByteArray()
            // A length of -1 tells HttpServer there is no body, which goes with the 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        s.start()
        server = s
        // The "/gh" path is never read back, since the handler looks only at the last segment.
        return "http://127.0.0.1:${s.address.port}/gh"
    }

    @Before fun idle() { Updater._state.value = Updater.State.Idle; Updater.dialog.value = false }

    @After fun stop() { server?.stop(0); Screen.close() }

    private fun feed(tag: String, notes: String) = JSONObject().put("tag", tag).put("notes", notes).toString()

    /**
     * Shows the full app and opens its "关于" tab.
     */
    private fun about() = Screen.show { V2App(MainViewModel(app)) }.also { Screen.click("关于") }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Screen.idle lets the UI and main looper run between polls. Running past the deadline
        // does not fail here; the asserts after the call do.
        while (!what() && System.currentTimeMillis() < end) { Screen.idle(); Thread.sleep(20) }
        Screen.idle()
    }

    /**
     * Gives the tag only while the state is Newer, and null otherwise.
     */
    private fun newer() = (Updater.state.value as? Updater.State.Newer)?.r?.tag

    @Test fun aboutFindsTheNewerVersionAndSkippingKeepsALaterCheckQuiet() {
        // Only beta.json is served, and the first check finds it, so this channel is the one read
        // by default.
        Updater.setUserMirrors(app, listOf(mirror(mapOf("beta.json" to feed("v9.0.0", "- 修好了回声")))))
        about()
        until { newer() != null }
        val t = Screen.texts()
        // The version line appears twice on screen, and the feed's "- " note shows as a "• "
        // bullet.
        assertTrue(t.toString(), t.count { it == "发现新版本 v9.0.0" } == 2 && "• 修好了回声" in t)
        Screen.click("跳过此版")
        assertFalse(Updater.dialog.value)
        // A second check still finds v9.0.0, but after the skip it leaves the dialog closed.
        Updater.check(app, true)
        until { Updater.state.value !is Updater.State.Checking }
        assertEquals("v9.0.0", newer())
        assertFalse(Updater.dialog.value)
    }

    @Test fun betaSwitchPicksTheFeedAndBothSwitchesKeepTheirValuesAfterARestart() {
        Updater.setUserMirrors(app, listOf(mirror(mapOf("beta.json" to feed("v9.0.0-beta.1", ""), "stable.json" to feed("v8.0.0", "")))))
        about()
        until { newer() != null }
        assertEquals("v9.0.0-beta.1", newer())
        // Turning the beta switch off makes the check read stable.json, whose v8.0.0 then becomes
        // the newer release.
        Screen.click("接收测试版")
        until { newer() == "v8.0.0" }
        assertEquals("v8.0.0", newer())
        Screen.click("启动时检查")

        Screen.close()
        // A fresh composition reads both switch values back from storage, so Off for both shows
        // they were saved.
        about()
        assertTrue(Screen.texts().contains("稳定版通道：只推送正式版"))
        val switches = Screen.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ToggleableState) }
        assertEquals(listOf(ToggleableState.Off, ToggleableState.Off), switches)
    }

    @Test fun aFeedThatCantBeReachedShowsTheFailure() {
        // Binding and then closing a socket leaves a free port with nothing listening, so
        // connecting to it fails.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        Updater.setUserMirrors(app, listOf("http://127.0.0.1:$closed"))
        about()
        // Direct only: the check ends with the last source's error instead of trying the built-in mirrors.
        Screen.click("下载镜像")
        Screen.click("镜像")
        Screen.click("始终直连 GitHub")
        // Choosing "始终直连 GitHub" stores mode 1, the direct-only mode.
        assertEquals(1, Updater.mode(app))
        Screen.click("返回")
        // The check counts as failed once the state is Fail with a non-empty message.
        until { (Updater.state.value as? Updater.State.Fail)?.msg?.isNotEmpty() == true }
        val fail = Updater.state.value as Updater.State.Fail
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("检查更新", fail.msg)))
    }
}
