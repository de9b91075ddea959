package com.ixvirel.calredor

import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import calredor.core.Wav

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** The host's media parts as a device has them, for the start and the tests: the app's own code runs unchanged on them. */
object Host {
    /** MediaPlayer plays a file for as long as it lasts (a WAV's length; other files play a second). */
    fun mediaPlayer() = ShadowMediaPlayer.setMediaInfoProvider { ds: DataSource ->
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
        val ms = runCatching { Wav.read(File(path).readBytes()).let { it.samples.size * 1000L / it.sampleRate } }.getOrDefault(1000L)
        ShadowMediaPlayer.MediaInfo(ms.toInt(), 0)
    }

    /** The stand-in model repository (stubs/model-repo/site) on 127.0.0.1, as the README's http.server serves it. */
    fun repoServer(): HttpServer {
        val root = File("stubs/model-repo/site").absoluteFile
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val f = File(root, ex.requestURI.path.removePrefix("/"))
                if (f.isFile) { ex.sendResponseHeaders(200, f.length()); ex.responseBody.use { f.inputStream().copyTo(it) } }
                else { ex.sendResponseHeaders(404, -1); ex.close() }
            }
            start()
        }
    }

    /** The server's address, as a user types it. */
    val HttpServer.url get() = "http://127.0.0.1:${address.port}/"
}
