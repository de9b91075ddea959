/*
 * Plays one audio file at a time through a single shared MediaPlayer, guarded by a generation
 * counter. play stops any previous player and captures a new generation, so completion or error
 * callbacks from an older player find a different gen and do nothing. stop also bumps gen before
 * releasing, which cancels the current player's callbacks too. position reads the stored player
 * only while one is set.
 */
package com.ixvirel.calredor

import android.media.AudioAttributes
import android.media.MediaPlayer

import java.io.File

/**
 * 单例试听播放器：同一时刻只一个在响，开始新的试听会先掐掉上一个。
 */
object VoicePreviewPlayer {
    private var mediaPlayer: MediaPlayer? = null
    /** 播放代际——回调绑在代际上，跨代际晚到的 complete/error 不误停后开的那首。 */
    private var gen = 0

    /** 播放 [f]；播完走 [onEnd]，出错走 [onError]。 */
    fun play(f: File, onEnd: () -> Unit, onError: (String) -> Unit) {
        stop() // 掐掉上一个，保证同一时刻只一个在响
        // stop() above already bumped gen, so g is strictly newer than any generation captured by
        // an earlier player.
        val g = ++gen
        val mp = MediaPlayer()
        try {
            // 媒体音轨、语音内容
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(f.absolutePath)
            mp.setOnCompletionListener {
                // stop() bumps gen before onEnd runs, so a late duplicate callback for this player
                // cannot fire onEnd again.
                if (gen == g) { stop(); onEnd() } // 放完自停
            }
            mp.setOnErrorListener { _, w, e ->
                if (gen == g) { stop(); onError("MediaPlayer $w/$e") }
                // Returning true tells MediaPlayer the error was handled, so it does not go on to
                // call the completion listener.
                true // 已处理
            }
            mp.prepare()
            // The player is stored only after prepare succeeds, so position() and stop() never see
            // one whose setup failed.
            mediaPlayer = mp
            mp.start()
        } catch (e: Throwable) {
            runCatching { mp.release() } // 释放后原样抛给调用方
            // This matters only when start() throws after the assignment above; otherwise
            // mediaPlayer still holds whatever stop() left, which is null.
            if (mediaPlayer === mp) mediaPlayer = null
            throw e
        }
    }

    /** 当前 (已播ms, 总长ms)；没在放/不可读都归 null */
    fun position(): Pair<Int, Int>? {
        val mp = mediaPlayer ?: return null
        // The getters can throw in some player states, and that case is reported as null like an
        // idle player.
        return runCatching { mp.currentPosition to mp.duration }.getOrNull()
    }

    /** 停。先让回调作废（代际 gen 自增）再放资源。 */
    fun stop() {
        gen++
        mediaPlayer?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        mediaPlayer = null
    }
}
