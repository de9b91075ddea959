package com.ixvirel.calredor

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * 音效外放：音效板的 48 kHz 单声道 16 位 PCM 用 AudioTrack 从扬声器放出来。
 * 循环时放完从头再来，直到 [stop] 或下一个音效开始；同一时间只放一个。
 */
object SpeakerSfx {
    @Volatile private var gen = 0

    /** 音效板的 .pcm 文件（小端 16 位）→ 采样 */
    fun pcm(f: File): ShortArray {
        val b = f.readBytes()
        return ShortArray(b.size / 2).also { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    /** 停掉正在外放的音效 */
    fun stop() { gen++ }

    /** 在后台线程开始外放，按音量 [gain]（0..1），[loop] 时循环；返回一遍的时长（ms） */
    fun playSfx(f: File, gain: Float, loop: Boolean): Int {
        val my = ++gen
        thread(name = "sfx-speaker", isDaemon = true) {
            val pcm = pcm(f)
            val t = AudioTrack(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
                AudioFormat.Builder().setSampleRate(SoundBoard.SR).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                19200, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
            try {
                t.setVolume(gain.coerceIn(0f, 1f))
                t.play()
                // 每次最多写 100 ms，写完一段就看一眼有没有被停掉
                var off = 0
                while (gen == my) {
                    if (off == pcm.size) { if (!loop) break; off = 0 }
                    val n = t.write(pcm, off, minOf(4800, pcm.size - off))
                    if (n <= 0) break
                    off += n
                }
                // 缓冲里的尾巴放完再收
                if (gen == my) { runCatching { t.stop() }; Thread.sleep(150 + t.bufferSizeInFrames * 1000L / SoundBoard.SR) }
            } finally {
                runCatching { t.stop() }
                t.release()
            }
        }
        return (f.length() / 2 * 1000L / SoundBoard.SR).toInt()
    }
}
