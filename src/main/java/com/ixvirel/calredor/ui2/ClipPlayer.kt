/*
 * Plays WAV clips through a streaming AudioTrack. A daemon thread feeds the samples while toggle
 * and stop run on the caller's thread. The clip id is held in Compose state so buttons can show
 * which clip is playing. A generation counter, raised by every stop, lets a feeding thread see
 * that its clip was stopped or replaced and quit. The thread calls stop only under the same lock
 * and only after checking that the generation is still its own, so a finished old clip cannot stop
 * a newer one.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import calredor.core.Wav

import com.ixvirel.calredor.L
import com.ixvirel.calredor.tr

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * 页面里的试听：WAV 文件经 AudioTrack 放，同一时刻只放一段，各段按调用方给的 id 区分。
 * 正在放哪段是 Compose 状态，按钮跟着变。
 */
class ClipPlayer {
    private var playing by mutableStateOf<String?>(null)
    private var track: AudioTrack? = null
    /** 播放代际：停一次加一，写线程见它变了就收手 */
    @Volatile private var gen = 0

    fun isPlaying(id: String) = playing == id

    /** [id] 正在放就停；否则停掉别的，从头放 [file]。读不了的文件只提示试听失败。 */
    fun toggle(ctx: Context, id: String, file: File) {
        // A second press on the clip that is playing only stops it.
        if (isPlaying(id)) return stop()
        stop()
        val w = try { Wav.read(file.readBytes()) } catch (e: Exception) {
            L.e("试听失败", e)
            return Toast.makeText(ctx, tr("试听失败"), Toast.LENGTH_SHORT).show()
        }
        val pcm = ByteBuffer.allocate(w.samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Floats are clamped to [-1, 1] and scaled to 16 bits, truncating toward zero: 0.5 becomes
        // 16383 and 1.7 becomes 32767.
        w.samples.forEach { pcm.putShort((it.coerceIn(-1f, 1f) * 32767f).toInt().toShort()) }
        // The buffer holds at least sampleRate/5 bytes, which is 0.1 s of 16-bit mono; at 16 kHz
        // that is 3200 bytes.
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(w.sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(w.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), w.sampleRate / 5))
            .build()
        // The generation is read under the same lock that installs the track, so it belongs to
        // this clip.
        val g = synchronized(this) { track = t; playing = id; gen }
        t.play()
        thread(isDaemon = true, name = "clip-player") {
            val b = pcm.array()
            var off = 0
            // 一次写 0.1 秒，写的间隙查代际
            while (off < b.size && gen == g) {
                // The last chunk is shorter; a zero or negative return from write ends the loop.
                val n = t.write(b, off, minOf(w.sampleRate / 5, b.size - off))
                if (n <= 0) break
                off += n
            }
            // 写完稍等缓冲放空，期间没被打断才算放完
            Thread.sleep(150)
            synchronized(this) { if (gen == g) stop() }
        }
    }

    /** 停下并放掉 AudioTrack；代际先加，晚到的写线程不再动它 */
    @Synchronized
    fun stop() {
        gen++
        track?.let { runCatching { it.pause(); it.flush(); it.stop() }; it.release() }
        track = null
        playing = null
    }
}
