/*
 * Turns decoded 16-bit audio into a new 48 kHz WAV clip, either by offline AI voice conversion or
 * by pitch shift plus an effect chain. The AI engine is cached on the model with its voice and
 * rebuilt when the voice or tuning changes, while hints and progress flow back through
 * model._state. clipConvert runs that work off the main thread, then updates state, sends events
 * and can start playback; a failure only sets the status.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.inject.FxChain
import com.ixvirel.calredor.inject.PitchShifter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

import kotlin.math.abs

import calredor.core.Wav

/** 文件变声（mode=0）/ 文件效果（其它 mode） */
internal suspend fun clipConvertResult(raw: String, mode: Int, model: MainViewModel, s: UiState): Result<Pair<File, Float>> =
    runCatching {
        val u = SoundBoard.decode(null, raw)
        val out: ShortArray
        if (mode == 0) { // 变声：离线走 LiveRvc 引擎。
            // 同音色的 model.clipEngine 直接复用，否则释放旧引擎并新建。
            val voice = com.ixvirel.calredor.ModelStore.currentVoice(model.ctx)
                ?: error(tr("还没有音色，先在变声页下载"))
            // ct is read once, so tuning uses the values present when this conversion starts.
            val ct = model._state.value // 当前调音参数
            model.clipEngine?.let { ce ->
                // 同音色下 tune / setVocoder 任一返回 true：释放引擎，下面重建
                if (model.clipEngineVoice == voice && (ce.tune(ct.aiTier, ct.aiGate, ct.aiFeatTh, ct.aiSynTh) or ce.setVocoder(model.aiTuneVoc()))) {
                    ce.release(); model.clipEngine = null
                }
            }
            // The cached engine is reused only when it matches the voice; otherwise any old engine
            // is released and a new one is built.
            val engine = model.clipEngine?.takeIf { model.clipEngineVoice == voice } ?: run {
                model.clipEngine?.release()
                LiveRvc {
                    com.ixvirel.calredor.ModelStore.locate(
                        model.ctx,
                        if (it.startsWith("atri48_stream")) com.ixvirel.calredor.ModelStore.voiceFile(voice, it) else it,
                    )
                }.also { e ->
                    e.pickCache = java.io.File(model.ctx.filesDir, "pick_clip_$voice.txt") // 离线专用的 pick 缓存文件
                    e.tune(ct.aiTier, ct.aiGate, ct.aiFeatTh, ct.aiSynTh) // 在 load 前先推调音参数
                    e.setVocoder(model.aiTuneVoc())
                    model.clipEngine = e; model.clipEngineVoice = voice
                }
            }
            // 每次转换前同步最新设置
            engine.indexRate = model.aiIndex(); engine.protect = model.aiProtect(); engine.setVocoder(model.aiTuneVoc())
            engine.rmsFollow = model.aiRms(); engine.formant = model.aiFormant()
            if (engine.phaseLock != model.aiPhaseLock()) { engine.phaseLock = model.aiPhaseLock(); engine.release() } // 相位锁变化时释放，由下面的 load 重载
            engine.semis = model.prefs.getFloat("ai_semis", 0f)
            model._state.value = model._state.value.copy(hint = tr("加载模型"))
            engine.load({ h -> model._state.value = model._state.value.copy(hint = h) })
            model._state.value = model._state.value.copy(hint = tr("AI 变声"))
            out = engine.offline(u) { p -> model._state.value = model._state.value.copy(prog = p) }
        } else {
            // 文件效果：ratio≠1 时先变调，再过效果链
            model._state.value = model._state.value.copy(hint = tr("变调"))
            val sh = PitchShifter(48000)
            // Semitones become a ratio: 12 gives 2.0, -12 gives 0.5, and 0 gives exactly 1, so the
            // shifter is skipped.
            val ratio = Math.pow(2.0, s.pitchSemis / 12.0).toFloat()
            val chain = FxChain(48000).also { it.set(s.fx.toFloatArray()) }
            out = ShortArray(u.size)
            val blk = FloatArray(480)
            var p = 0
            while (p < u.size) {
                val n = minOf(480, u.size - p)
                for (i in 0 until n) {
                    val x = u[p + i] / 32768f
                    blk[i] = if (ratio != 1f) sh.process(x, ratio) else x
                }
                // The unused tail is zeroed so the chain always gets 480 frames; with 1000
                // samples, the last block has 40 real samples and 440 zeros.
                java.util.Arrays.fill(blk, n, blk.size, 0f)
                chain.process(blk, 480)
                // Values are clamped to [-1, 1] before scaling so loud effect output cannot wrap
                // around the short range.
                for (i in 0 until n) out[p + i] = (blk[i].coerceIn(-1f, 1f) * 32767).toInt().toShort()
                p += n
                // 24000 is 50 full blocks, so progress updates every half second of 48 kHz audio;
                // the final partial block usually misses this check.
                if (p % 24000 == 0) model._state.value = model._state.value.copy(prog = p / u.size.toFloat())
            }
        }
        val dir = File(model.ctx.getExternalFilesDir(null) ?: model.ctx.filesDir, "clips")
        // Pruning runs before the new file is written, so up to ten clips remain afterwards.
        dir.mkdirs(); dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(9)?.forEach { it.delete() } // 只保留最新 9 个
        val outFile = File(dir, "clip_${System.currentTimeMillis()}.wav")
        // 峰值（至少 1e-6），封顶 0.95 后交给 Wav.write
        val peak = out.fold(1e-6f) { a, v -> maxOf(a, abs(v / 32768f)) }
        Wav.write(outFile, FloatArray(out.size) { out[it] / 32768f }, 48000, minOf(0.95f, peak))
        // Duration in seconds is the sample count over 48000, so 96000 samples gives 2.0.
        outFile to out.size / 48000f
    }

/** 录播转换：后台转换后更新状态，按需直接外放 */
internal suspend fun clipConvert(model: MainViewModel, raw: String, mode: Int, state: UiState,
                        sig: String, autoPlay: Boolean, again: Boolean) {
    // The conversion runs on the Default dispatcher, and only its Result is handled here.
    withContext(Dispatchers.Default) { model.clipConvertResult(raw, mode, state) }
        .onSuccess { (file, sec) ->
            model.clipSigDone = sig; BeaconHub.event("normal_record",
                mapOf("ai" to (mode == 0), "sec" to sec.toInt())); if (mode == 0) BeaconHub.event(
                "ai_start", mapOf("tier" to model._state.value.aiTier, "mode" to "normal"))
            model.armQqPending(file)
            L.i("录播 ${if (mode==0) "AI" else "普通"} → ${file.name} %.1fs".format(sec))
            // A playback error is logged and otherwise ignored so the clip still gets recorded as converted below.
            val playing = autoPlay && try { model.playPendingNow(); true } catch (t: Throwable) { L.e("外放失败", t); false }
            // The status text checks whether playback started before again.
            model._state.value = model._state.value.copy(clipConverting = false, hint = "",
                clipFile = file, clipSec = sec,
                status = if (playing) tr("转换完成，正在外放") else if (again) tr("已按当前音色重新转换，点 ▶ 播放") else tr("转换完成，点 ▶ 播放"))
        }
        .onFailure { e -> L.e("录播转换失败", e)
            // A failure clears the busy flag and the hint but keeps the previous clipFile and
            // clipSec.
            model._state.value = model._state.value.copy(clipConverting = false, hint = "",
                status = tr("转换失败：{0}", e.message)) }
}
