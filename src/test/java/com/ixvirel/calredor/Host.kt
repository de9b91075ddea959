package com.ixvirel.calredor

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Parcel

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import calredor.core.Wav

import com.ixvirel.calredor.link.TsService

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import java.util.concurrent.FutureTask

/** The host's media parts as a device has them, for the start and the tests: the app's own code runs unchanged on them. */
object Host {
    /** MediaPlayer plays a file for as long as it lasts (a WAV's length; other files play a second). */
    fun mediaPlayer() = ShadowMediaPlayer.setMediaInfoProvider { ds: DataSource ->
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
        val ms = runCatching { Wav.read(File(path).readBytes()).let { it.samples.size * 1000L / it.sampleRate } }.getOrDefault(1000L)
        ShadowMediaPlayer.MediaInfo(ms.toInt(), 0)
    }

    /**
     * The stand-in model repository (stubs/model-repo/site) on 127.0.0.1, as the README's http.server serves it; or
     * another folder, each request's path mapped to a file in it by [file].
     */
    fun repoServer(root: File = File("stubs/model-repo/site").absoluteFile,
                   file: (String) -> String = { it.removePrefix("/") }): HttpServer {
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val f = File(root, file(ex.requestURI.path))
                if (f.isFile) { ex.sendResponseHeaders(200, f.length()); ex.responseBody.use { f.inputStream().copyTo(it) } }
                else { ex.sendResponseHeaders(404, -1); ex.close() }
            }
            start()
        }
    }

    /**
     * Feeds [pcm] at [rate] to every AudioRecord from now on, paced in real time as a device's microphone; silence after
     * its end. The shadow asks for the source on every read: each recorder keeps its own, and with it its position.
     */
    fun mic(pcm: ShortArray, rate: Int) {
        val sources = WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { rec -> synchronized(sources) { sources.getOrPut(rec) { source(pcm, rate, rec) } } }
    }

    private fun source(pcm: ShortArray, rate: Int, rec: AudioRecord): ShadowAudioRecord.AudioRecordSource {
        val step = rate.toDouble() / rec.sampleRate
        var pos = 0.0
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in 0 until n) { val k = pos.toInt(); a[off + i] = if (k < pcm.size) pcm[k] else 0; pos += step }
                Thread.sleep(n * 1000L / rec.sampleRate / rec.channelCount)
                return n
            }
            override fun readInFloatArray(a: FloatArray, off: Int, n: Int, blocking: Boolean): Int {
                val s = ShortArray(n); readInShortArray(s, 0, n, blocking)
                for (i in 0 until n) a[off + i] = s[i] / 32768f
                return n
            }
            override fun readInByteArray(a: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                val s = ShortArray(n / 2); readInShortArray(s, 0, n / 2, blocking)
                ByteBuffer.wrap(a, off, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s)
                return n
            }
            override fun readInDirectBuffer(buf: ByteBuffer, n: Int, blocking: Boolean): Int {
                val a = ByteArray(n); readInByteArray(a, 0, n, blocking); buf.duplicate().put(a); return n
            }
        }
    }

    /**
     * The :ts process as a device gives it: binding TsService reaches its binder, and the service is created (on the main
     * thread) at the first call through it, as a device starts the process when it is bound (under Robolectric it runs
     * in this JVM; the calls come from the app's worker threads, never the main one, as RemoteTsNode requires). The
     * plugin's platform is this machine's ABI, as a device's VM reports it (this JVM doesn't name itself Android).
     */
    fun tsProcess(app: Application) {
        System.setProperty("calredor.ts.platform", if (System.getProperty("os.arch") == "aarch64") "android-arm64-v8a" else "android-x86_64")
        val service by lazy {
            FutureTask { Robolectric.buildService(TsService::class.java).create().get().onBind(null) }
                .also { Handler(Looper.getMainLooper()).post(it) }.get()
        }
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = service.transact(code, data, reply, flags)
        }
        val name = ComponentName(app, TsService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(name), name, binder)
    }

    /** The server's address, as a user types it. */
    val HttpServer.url get() = "http://127.0.0.1:${address.port}/"
}

/**
 * AudioTrack as a device has it (robolectric.properties installs it everywhere): 16-bit writes reach the played-audio
 * listeners as byte writes do, and a write takes as long as its audio lasts.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(data: ShortArray, off: Int, n: Int, format: Int, blocking: Boolean): Int {
        val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.asShortBuffer().put(data, off, n)
        native_write_byte(b.array(), 0, n * 2, format, blocking)
        Thread.sleep(n * 1000L / (track.sampleRate * track.channelCount))
        return n
    }
}
