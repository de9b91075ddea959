/*
 * Stores result audio as mono 16-bit WAV in an app-specific output folder, trims old results,
 * converts WAV to AAC in an M4A container, and copies files into the shared Music collection.
 * saveWav builds the whole file in one little-endian buffer and writes it through writeAtomic.
 * encodeM4a parses the WAV chunks, feeds PCM through a MediaCodec AAC encoder into a MediaMuxer,
 * and writes a .part file. That file is renamed to the target only after the muxer stops.
 * pruneOutputs deletes by modification time and removes each WAV's same-named M4A with it.
 */
package com.ixvirel.calredor

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 结果音频的落盘与导出：wav 存进 App 专属目录 output/，按需转 m4a，再复制一份到系统「音乐」。
 */
object AudioIo {

    /** 存好的结果：文件本身 + 给用户看的位置串 */
    class Saved(val file: File, val displayPath: String)

    /** 结果目录：外部专属目录 output/（没有外部存储时用内部） */
    fun outputDir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "output").apply { mkdirs() }

    /** 单声道 16 位 PCM wav 存成 output/<name>.wav（采样限幅到 ±1） */
    fun saveWav(ctx: Context, samples: FloatArray, sampleRate: Int, name: String): Saved {
        val f = File(outputDir(ctx), "$name.wav")
        // The size is the 44-byte header plus two bytes per sample. For example, 48000 samples
        // give 96044 bytes, and the RIFF size field is 36 + 96000, which is the file length minus
        // 8.
        val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
        // The fmt chunk has size 16, format 1 (PCM) and 1 channel. Byte rate is sampleRate × 2,
        // and block align is 2 for one 16-bit channel.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples.size * 2)
        // Samples are clipped before scaling, so 1.5 becomes 32767 instead of wrapping when cast
        // to Short.
        for (s in samples) b.putShort((s.coerceIn(-1f, 1f) * 32767f).toInt().toShort())
        f.writeAtomic { it.writeBytes(b.array()) }
        val ext = ctx.getExternalFilesDir(null)
        // A file under the external files dir is shown relative to Android/data/<package>/files/.
        // Otherwise the absolute path is shown.
        val shown = if (ext != null && f.startsWith(ext)) "Android/data/${ctx.packageName}/files/" + f.relativeTo(ext).path
            else f.absolutePath
        return Saved(f, shown)
    }

    /** 结果 wav 只留最新 [keep] 条，删掉更旧的（连同同名 m4a）。@return 删掉的条数 */
    fun pruneOutputs(ctx: Context, keep: Int): Int {
        // listFiles returns null for an unreadable directory, which becomes an empty list. The
        // newest keep files survive, so keep 0 deletes every WAV.
        val old = outputDir(ctx).listFiles { f -> f.isFile && f.name.endsWith(".wav") }.orEmpty()
            .sortedByDescending { it.lastModified() }.drop(keep)
        old.forEach { it.delete(); File(it.parentFile, it.nameWithoutExtension + ".m4a").delete() }
        return old.size
    }

    /** 16 位 PCM wav → AAC-LC m4a（MediaCodec 编码，MediaMuxer 封装；先写 .part 再改名） */
    fun encodeM4a(src: File, dst: File) {
        val bytes = src.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The file must be at least 12 bytes, with "RIFF" at offset 0 and "WAVE" at offset 8,
        // before any chunk is read.
        if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") throw IOException("不是 wav：${src.name}")
        var pos = 12; var ch = 0; var sr = 0; var data = -1; var dataLen = 0
        // 逐块找 fmt / data
        while (pos + 8 <= bytes.size && data < 0) {
            // Each chunk is a 4-byte id and a 4-byte little-endian length. The scan stops at the
            // first data chunk, so a fmt chunk placed after it is never read, and the ch/sr check
            // below then fails.
            val id = String(bytes, pos, 4); val len = b.getInt(pos + 4)
            // A length above Int.MAX_VALUE reads as negative and stops the scan.
            if (len < 0) break
            if (id == "fmt ") {
                // Offsets are measured from the chunk start, so the body begins at +8. The format
                // tag is at +8, channels at +10, the sample rate at +12 and bits per sample at
                // +22.
                ch = b.getShort(pos + 10).toInt(); sr = b.getInt(pos + 12)
                if (b.getShort(pos + 8).toInt() != 1 || b.getShort(pos + 22).toInt() != 16) throw IOException("只支持 16 位 PCM wav")
            }
            // dataLen is cut to the bytes actually present, for truncated files.
            if (id == "data") { data = pos + 8; dataLen = minOf(len, bytes.size - data) }
            // Chunks are padded to an even length, so an odd length skips one extra byte.
            pos += 8 + len + (len and 1)
        }
        if (data < 0 || ch <= 0 || sr <= 0) throw IOException("wav 缺 fmt/data：${src.name}")
        val frame = 2 * ch
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sr, ch).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        }
        val part = File(dst.path + ".part")
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val mux = try { MediaMuxer(part.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) } catch (t: Throwable) { codec.release(); throw t }
        try {
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var off = 0; var inDone = false; var track = -1
            while (true) {
                if (!inDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val ib = codec.getInputBuffer(i)!!
                        ib.clear()
                        // Only whole frames go in. For stereo (frame 4), a 16384-byte buffer takes
                        // 4096 frames, and the last buffer takes whatever is left.
                        val n = minOf(ib.remaining() / frame * frame, dataLen - off)
                        ib.put(bytes, data + off, n)
                        // The timestamp is the frame index in microseconds. For example, off 96000
                        // bytes at mono 48 kHz is 48000 frames, which is 1 000 000 µs.
                        val us = off.toLong() / frame * 1_000_000L / sr
                        off += n; inDone = off >= dataLen
                        // The buffer that reaches dataLen carries END_OF_STREAM. With zero data
                        // bytes, the first queued buffer is empty and already flagged.
                        codec.queueInputBuffer(i, 0, n, us, if (inDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                // The muxer can add its track only once the encoder reports its output format, so
                // it starts here. Until then track is -1 and nothing is written.
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { track = mux.addTrack(codec.outputFormat); mux.start() }
                if (o < 0) continue
                // Codec-config buffers are skipped because the muxer gets that data through the
                // output format passed to addTrack.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && track >= 0) {
                    mux.writeSampleData(track, codec.getOutputBuffer(o)!!, info)
                }
                codec.releaseOutputBuffer(o, false)
                // The loop ends with the END_OF_STREAM output buffer, after that buffer has been
                // written and released.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
            mux.stop()
        } catch (t: Throwable) {
            part.delete(); throw t
        } finally {
            // Codec stop and muxer release are wrapped, so a failure there cannot replace an
            // exception already in flight.
            runCatching { codec.stop() }; codec.release(); runCatching { mux.release() }
        }
        // If the rename fails, the .part file is deleted and an IOException is raised, so no
        // half-named result is left.
        if (!part.renameTo(dst)) { part.delete(); throw IOException("m4a 改名失败：${dst.name}") }
    }

    /**
     * 复制一份到系统「音乐/CalreDor」（API 29+ 走 MediaStore，免权限）。
     * @return 位置串；更老的系统或写入失败为 null
     */
    fun copyToMusic(ctx: Context, file: File, mime: String): String? {
        // Below API 29 MediaStore has no RELATIVE_PATH, so no copy is attempted.
        if (Build.VERSION.SDK_INT < 29) return null
        return runCatching {
            val vals = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Audio.Media.MIME_TYPE, mime)
                put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/CalreDor")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, vals) ?: error("insert")
            // A null stream from openOutputStream throws at !!. runCatching catches it, logs a
            // warning and returns null.
            ctx.contentResolver.openOutputStream(uri)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
            "音乐/CalreDor/${file.name}"
        }.onFailure { L.w("复制到音乐失败：${it.message}") }.getOrNull()
    }
}
