package com.ixvirel.calredor

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import calredor.core.Wav

import com.ixvirel.calredor.link.TsService

import com.sun.net.httpserver.HttpServer

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import java.util.concurrent.FutureTask

/**
 * The host's parts for tests and the start, as a device provides them (the app's own code runs unchanged on them):
 * the media player, the media codecs (a pass-through decoder for raw PCM, an encoder for AAC whose frames carry the
 * PCM as it comes: no AAC encoder runs on this host), the shared media store, the stand-in model repository, and
 * its models installed as a download leaves them.
 */
object Host {
    /** MediaPlayer plays a file for as long as it lasts (a WAV's length; other files play a second). */
    fun mediaPlayer() = ShadowMediaPlayer.setMediaInfoProvider { ds: DataSource ->
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
        val ms = runCatching { Wav.read(File(path).readBytes()).let { it.samples.size * 1000L / it.sampleRate } }.getOrDefault(1000L)
        ShadowMediaPlayer.MediaInfo(ms.toInt(), 0)
    }

    /**
     * The stand-in model repository (stubs/model-repo/site) on 127.0.0.1, as the README's serve.py serves it; or
     * another folder, each request's path mapped to a file in it by [file]. A byte range (Range: bytes=A-B) is
     * answered with 206, as a Maven mirror does.
     */
    fun repoServer(root: File = File("stubs/model-repo/site").absoluteFile,
                   file: (String) -> String = { it.removePrefix("/") }): HttpServer {
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val f = File(root, file(ex.requestURI.path))
                val r = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
                if (f.isFile && r != null) {
                    val a = r.groupValues[1].toInt(); val b = minOf(r.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE, f.length().toInt() - 1)
                    ex.responseHeaders.add("Content-Range", "bytes $a-$b/${f.length()}")
                    ex.sendResponseHeaders(206, (b - a + 1).toLong())
                    ex.responseBody.use { it.write(f.readBytes(), a, b - a + 1) }
                }
                else if (f.isFile) { ex.sendResponseHeaders(200, f.length()); ex.responseBody.use { f.inputStream().copyTo(it) } }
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

    val models = File("stubs/model-repo/site/files").absoluteFile

    /** Registers the codecs and the media store, whose files go under [shared] (Robolectric clears both for each test). */
    fun media(shared: File = File(System.getProperty("java.io.tmpdir"), "calredor-shared")) {
        HostMediaStore.root = shared
        Robolectric.setupContentProvider(HostMediaStore::class.java, MediaStore.AUTHORITY)
        // Extractor sources opened by descriptor are told apart by the descriptor object itself.
        DataSource.setFileDescriptorTransform { fd, off -> "fd:" + System.identityHashCode(fd) + ":" + off }
        val copy = ShadowMediaCodec.CodecConfig.Codec { inp, out -> out.put(inp) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(65536, 65536, copy))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16384, 16384, copy))
    }

    /** Copies [names] (all stand-in models when empty) into the app's internal model dir. */
    fun install(ctx: Context, vararg names: String) {
        val dir = ModelStore.internalDir(ctx).apply { mkdirs() }
        (if (names.isEmpty()) models.list()!!.filter { it.endsWith(".onnx") }.toTypedArray() else names)
            .forEach { File(models, it).copyTo(File(dir, it), overwrite = true) }
    }
}

/**
 * MediaExtractor as a device has it for a WAV file (robolectric.properties names it): one audio/raw track,
 * mono 16-bit PCM at the file's rate. A file that is not a WAV has no track, as an unknown container has none.
 */
@Implements(MediaExtractor::class)
class WavExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        track(DataSource.toDataSource(path), File(path).readBytes())
        super.setDataSource(path)
    }

    @Implementation
    override fun setDataSource(fd: FileDescriptor) {
        val ch = FileInputStream(fd).channel
        val all = ByteBuffer.allocate(ch.size().toInt()).also { ch.read(it, 0) }
        track(DataSource.toDataSource(fd), all.array())
        super.setDataSource(fd)
    }

    private fun track(src: DataSource, bytes: ByteArray) {
        // A path read again (the app reuses a temp file) holds what it holds now: what it held before goes
        extractorTracks.remove(src)
        val w = runCatching { Wav.read(bytes) }.getOrNull() ?: return
        val pcm = ByteBuffer.allocate(w.samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in w.samples) pcm.putShort((s.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        addTrack(src, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, w.sampleRate, 1), pcm.array())
    }
}

/** The tracks the shadow extractor keeps for each source (it adds to them and never drops them by itself). */
private val extractorTracks = ShadowMediaExtractor::class.java.getDeclaredField("tracksMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>

/** The device's MediaStore for what the app saves to shared storage: a row per insert, its file under root/RELATIVE_PATH. */
class HostMediaStore : ContentProvider() {
    private val rows = ArrayList<File>()

    override fun insert(uri: Uri, v: ContentValues?): Uri {
        rows += File(File(root, v!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = rows[ContentUris.parseId(uri).toInt() - 1].also { it.parentFile!!.mkdirs() }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object { var root = File(".") }
}

/**
 * A device's documents provider, as the file picker and the share sheet hand a file to the app: a content:// Uri whose
 * provider answers the file's name and size (OpenableColumns) and its type, and opens it for reading.
 */
class HostDocuments : ContentProvider() {
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        val f = file(u)
        val cols = p ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols).apply { addRow(cols.map { mapOf(OpenableColumns.DISPLAY_NAME to f.name, OpenableColumns.SIZE to f.length())[it] }) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = type(file(uri))
    override fun onCreate() = true
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        fun uri(f: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(f.absolutePath).build()

        /** The type a device gives the file by its extension; one it doesn't know is a stream of bytes. */
        fun type(f: File) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension) ?: "application/octet-stream"

        private fun file(u: Uri) = File(u.lastPathSegment!!)
    }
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
