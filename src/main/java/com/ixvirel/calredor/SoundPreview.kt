/*
 * Plays one raw 48 kHz mono 16-bit PCM file at a time through a streaming AudioTrack, fed from a
 * daemon thread in 100 ms chunks. A generation counter ties each writer thread to the play call
 * that started it. Each stop bumps the counter, so an older thread stops writing and skips its end
 * callback.
 */
package com.ixvirel.calredor

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.io.File

/**
 * 音效试听：把 48 kHz 单声道 16 位 PCM 文件用 AudioTrack 流式播放，同一时间只播一个。
 */
object SoundPreview {
    @Volatile private var track: AudioTrack? = null
    /**
     * Incremented by every stop; a thread whose captured value differs from it has been
     * superseded.
     */
    @Volatile private var gen = 0

    @Synchronized
    fun stop() {
        gen++
        track?.let { tr ->
            runCatching { tr.pause(); tr.flush(); tr.stop() }
            tr.release()
        }
        track = null
    }

    /** 开始试听，返回时长（ms）；自然播完后回调 [onEnd]，被打断则不回调。 */
    fun play(f: File, gain: Float, onEnd: () -> Unit): Long {
        stop()
        val myGen = gen
        val pcm = f.readBytes()
        // Two bytes per sample, e.g. 96000 bytes are 48000 samples, reported as 1000 ms.
        val samples = pcm.size / 2
        // The buffer is twice the platform minimum but at least 19200 bytes, which is 200 ms of
        // audio.
        val tr = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(48000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(
                maxOf(
                    AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) shl 1,
                    19200
                )
            )
            .build()
        track = tr
        tr.setVolume(gain.coerceIn(0f, 1f))
        tr.play()

        val thread = Thread {
            var off = 0
            while (off < pcm.size && gen == myGen) {
                // Writes at most 9600 bytes (100 ms) per call, so a bumped gen is noticed between
                // chunks.
                val written = tr.write(pcm, off, Math.min(9600, pcm.size - off))
                if (written <= 0) break
                off += written
            }
            // 写完后稍等缓冲播空，期间未被打断才算播完
            if (gen == myGen) {
                // stop() plays out what was written; the buffer holds at most its size in frames.
                Thread.sleep(150 + runCatching { tr.stop(); tr.bufferSizeInFrames * 1000L / 48000 }.getOrDefault(0L))
                // Locks the same monitor as stop, so checking gen and stopping cannot interleave
                // with another stop.
                val ended = synchronized(SoundPreview) {
                    if (gen == myGen) {
                        stop()
                        true
                    } else false
                }
                if (ended) onEnd()
            }
        }
        thread.isDaemon = true
        thread.name = "sfx-preview"
        thread.start()
        return samples * 1000L / 48000L
    }
}
