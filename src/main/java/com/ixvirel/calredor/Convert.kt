/*
 * Runs one file voice conversion on a 16 kHz float buffer. It builds a config from the UI state
 * and runs segmented inference under a foreground service, whose cancel callback only sets a flag.
 * It then saves a 40 kHz wav, trims the output history and writes the result, cancellation or
 * error into the shared state.
 */
package com.ixvirel.calredor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import calredor.core.RvcConfig

/**
 * 对一段音频做分段推理，落盘为输出 wav 并更新状态。
 */
internal suspend fun convertAudio(model: MainViewModel, state: UiState, audio: FloatArray) {
    try {
        // The 40000 output rate must match the rate given to saveWav and the divisor for secOut.
        val cfg = RvcConfig(
            outSampleRate = 40000, pitchShiftSemitones = state.pitchShift,
            indexRate = if (state.useIndex) state.indexRate else 0f,
            protect = state.protect, sid = state.sid, overlapFrames = state.overlap,
            threads = 8, seed = System.nanoTime())
        val t0 = System.currentTimeMillis()
        // 文件变声挂前台服务：转完才停；回调用于取消。
        model.fileCancel = false
        FileVcService.start(model.ctx, state.srcName ?: "") {
            model.fileCancel = true
            FileVcService.update(model.ctx, tr("正在取消…"), -1f)
        }
        // The finally block stops the service whether conversion finishes, is cancelled or throws.
        val out = try {
            model.convertSegmented(audio, cfg)
        } finally {
            FileVcService.stop(model.ctx)
        }
        val ms = System.currentTimeMillis() - t0
        // "song.mp3" becomes "song_calredor_" plus MMdd_HHmmss; a name with no dot is kept whole.
        val outName = (state.srcName ?: "audio").substringBeforeLast('.') + "_calredor_" + SimpleDateFormat("MMdd_HHmmss", Locale.US).format(Date())
        val saved = AudioIo.saveWav(model.ctx, out, 40000, outName)
        val pruned = AudioIo.pruneOutputs(model.ctx, 30)            // 超 30 条删最旧（内部副本）
        if (pruned > 0) L.i("结果历史超过 30 条，删掉最旧的 $pruned 条（App 内副本）")
        // For example, 480000 samples give 30 s.
        val audioSec = audio.size / 16000f                                      // 输入时长（16k）
        BeaconHub.event("file_vc", mapOf("sec" to audioSec.toInt(), "ms" to ms))
        val secOut = out.size / 40000f
        // For example, 15000 ms for 30 s of audio gives an RTF of 0.5.
        val rtf = (ms / 1000.0) / audioSec                                      // <1=实时
        L.i("完成：输出 ${out.size} 点 @40k，文件 ${saved.file.absolutePath}，耗时 ${ms}ms，RTF=${"%.3f".format(rtf)}")
        model._state.value = model._state.value.copy(converting = false, convertFrac = 1f, convertName = "", lastResultFile = saved.file, lastResultName = saved.displayPath, lastResultDuration = secOut, lastConvertMs = ms,
            status = tr("转换完成（%.2f 秒音频用了 %.1f 秒，RTF=%.2f）").format(audioSec, ms / 1000.0, rtf))
    } catch (_: MainViewModel.FileVcCancelled) {
        L.i("文件变声已取消")
        model._state.value = model._state.value.copy(converting = false, convertName = "", playingResult = false, status = tr("已取消转换"))
    } catch (e: Throwable) {
        L.e("转换失败", e)
        model._state.value = model._state.value.copy(converting = false, convertName = "", playingResult = false, error = tr("转换失败：{0}", e.message))
        model.toast(tr("转换失败：{0}", e.message))
    }
}
