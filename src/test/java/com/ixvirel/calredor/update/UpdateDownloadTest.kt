/*
 * Checks Updater.download end to end against a local HttpServer set as the user mirror. The server
 * records each request path and sends 100 000 bytes in ten pieces with pauses, so that a
 * Downloading state with partial progress can be seen while polling. After Downloaded, the test
 * checks the saved file, the single mirrored request path, the started foreground service and the
 * install activity. The server is stopped in finally, even when an assertion fails.
 */
package com.ixvirel.calredor.update

import android.app.Application
import android.content.ComponentName
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The download job, through a custom mirror (the user's setting) pointing at a local stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateDownloadTest {
    @Test fun downloadsApkThroughCustomMirror() {
        val ctx: Application = RuntimeEnvironment.getApplication()
        // Bytes that change with position make the final byte comparison catch pieces that are
        // missing or out of order.
        val apk = ByteArray(100_000) { (it * 7).toByte() }
        val paths = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            synchronized(paths) { paths += ex.requestURI.path }
            ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            ex.sendResponseHeaders(200, apk.size.toLong())
            // A slow link: ten pieces over about a second, so that progress is reported on the way.
            ex.responseBody.use { o -> for (i in 0 until 10) { o.write(apk, i * 10_000, 10_000); o.flush(); Thread.sleep(120) } }
        }
        server.start()
        try {
            Updater.setUserMirrors(ctx, listOf("http://127.0.0.1:${server.address.port}/"))
            // Allowing package installs lets the flow go on from the finished download to the
            // installer.
            shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
            val gh = "https://github.com/example-owner/CalreDor/releases/download/v9.0.0/app.apk"
            val r = Updater.Release("v9.0.0", "", Updater.RELEASES, listOf(Updater.Asset("app.apk", gh, apk.size.toLong())), null)
            Updater.download(ctx, r)
            // One 10 s deadline covers both the download wait and the install wait.
            val end = System.currentTimeMillis() + 10_000
            var progress: Updater.State.Downloading? = null
            while (Updater.state.value !is Updater.State.Downloaded && Updater.state.value !is Updater.State.Fail
                && System.currentTimeMillis() < end) {
                (Updater.state.value as? Updater.State.Downloading)?.takeIf { it.got in 1 until apk.size }?.let { progress = it }
                Thread.sleep(20)
            }
            // The progress names the mirror's host as its source, and its total equals the asset
            // size.
            assertTrue("$progress", progress!!.got in 1 until apk.size && progress!!.total == apk.size.toLong() && progress!!.source == "127.0.0.1")
            val st = Updater.state.value
            assertTrue("$st", st is Updater.State.Downloaded)
            val f = (st as Updater.State.Downloaded).file
            assertEquals("updates", f.parentFile?.name)
            assertArrayEquals(apk, f.readBytes())
            assertEquals(listOf("/$gh"), synchronized(paths) { paths.toList() })
            // 下载期间前台服务开着（通知上的取消按钮指向它）
            assertEquals(ComponentName(ctx, UpdateService::class.java), shadowOf(ctx).nextStartedService?.component)
            // 下载完即交给系统安装：经本应用的 FileProvider 打开安装包
            var install = shadowOf(ctx).nextStartedActivity
            // The install activity can start after the Downloaded state appears, so it is polled
            // for under the same deadline.
            while (install == null && System.currentTimeMillis() < end) { Thread.sleep(20); install = shadowOf(ctx).nextStartedActivity }
            assertEquals("application/vnd.android.package-archive", install.type)
            // The package is offered through the app's content authority, from cache/updates.
            assertEquals("content://com.ixvirel.calredor.files/cache/updates/app.apk", install.dataString)
        } finally { server.stop(0) }
    }
}
