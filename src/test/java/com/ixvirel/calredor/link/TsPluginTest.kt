/*
 * Serves the built plugin folder from a local HTTP server and checks installing and loading the
 * plugin. The first test installs the manifest entry for this device, with its URL pointed at the
 * local server, then loads the plugin in the :ts process from a worker thread. The second test
 * publishes a manifest whose hash does not match the file and checks that enabling Tailscale ends
 * in ERROR with nothing installed or loaded. Each test starts with Host.tsProcess(app).
 */
package com.ixvirel.calredor.link

import com.ixvirel.calredor.Host
import com.ixvirel.calredor.Host.url
import com.ixvirel.calredor.Screen
import com.ixvirel.calredor.ts.TsPlugin
import com.ixvirel.calredor.update.Updater

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File
import java.nio.file.Files
import java.util.concurrent.FutureTask

/** The plugin as the build makes it (target/ts-plugin: the stand-in and its manifest), served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class TsPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder the build writes; the tests read manifest.json and the library from it.
     */
    private val built = File("target/ts-plugin").absoluteFile
    /**
     * A getter, so the install folder is taken from the current test's app.
     */
    private val dir get() = File(app.filesDir, "plugins/tailscale")

    @Test fun theDownloadIsCheckedAndLoadsInTheTsProcess() {
        Host.tsProcess(app)
        // Files are served by the last segment of the path, so any URL ending in a file's name
        // reaches it.
        val server = Host.repoServer(built) { it.substringAfterLast('/') }
        val m = TsPlugin.parseManifest(File(built, "manifest.json").readText())
        val a = m.forThisDevice()!!
        // mirrorUrl maps the manifest's first URL onto the local server.
        val inst = TsPlugin.install(dir, m, a.copy(urls = listOf(Updater.mirrorUrl(server.url, a.urls.first()))))
        assertEquals(a.sha256, TsPlugin.sha256(inst.file))
        // The app's worker thread binds the :ts process and loads the plugin there.
        val load = FutureTask { RemoteTsNode.connect(app) {}.let { n -> runCatching { n.status() }.exceptionOrNull()?.message to n.load(inst) } }
        Thread(load).start()
        // Polls until the task on the other thread is done.
        Screen.waitFor { load.isDone }
        val (before, version) = load.get()
        assertEquals("plugin not loaded", before)
        assertEquals(version, TsPlugin.loadedOrNull()!!.pluginVersion)
        // The :ts process works in the plugin's log folder (TsProc, in the app's own native library).
        val log = File(app.filesDir, "logs/tailscale-stderr.log").readText()
        // The log line names the canonical path of the plugin's logs folder.
        assertTrue(log, "工作目录 → ${File(dir, "logs").canonicalPath}（" in log)
        server.stop(0)
    }

    @Test fun aPluginWhoseHashDoesNotMatchIsRefused() {
        Host.tsProcess(app)
        // Two mirrors agree on a manifest whose hash is not the file's.
        val site = Files.createTempDirectory("ts").toFile()
        // Only the library is copied; the manifest is written below.
        File(built, "libmicmask_tailscale.so").copyTo(File(site, "libmicmask_tailscale.so"))
        val server = Host.repoServer(site) { it.substringAfterLast('/') }
        val sha = TsPlugin.sha256(File(site, "libmicmask_tailscale.so"))
        // The file's real hash is replaced with 64 zeros, and the github URLs are pointed at the
        // local server.
        File(site, "manifest.json").writeText(File(built, "manifest.json").readText().replace(sha, "0".repeat(64))
            .replace(Regex("https://github.com/[^\"]*/"), server.url))
        Updater.setUserMirrors(app, listOf(server.url, "http://localhost:${server.address.port}/"))
        LinkTailscale.init(app)
        LinkTailscale.enable()
        // Enabling starts the download, and the test waits for the phase to reach ERROR.
        Screen.waitFor(20_000) { LinkTailscale.state.value.phase == LinkTailscale.ERROR }
        // The message quotes the file's actual hash.
        assertEquals("download failed: sha256 mismatch: $sha", LinkTailscale.state.value.message)
        assertNull(TsPlugin.installed(dir))
        // The version folder is left behind but empty.
        assertEquals(emptyList<String>(), File(dir, "0.1.1").list()!!.toList())
        assertNull(TsPlugin.loadedOrNull())
        server.stop(0)
    }
}
