package com.ixvirel.calredor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 录播转换：后台转换后更新状态，按需直接外放 */
internal suspend fun clipConvert(model: MainViewModel, raw: String, mode: Int, state: UiState,
                        sig: String, autoPlay: Boolean, again: Boolean) {
    // Runs off the main thread; clipSigDone is set only on success, so a failed conversion never
    // marks this signature as done.
    withContext(Dispatchers.Default) { model.clipConvertResult(raw, mode, state) }
        .onSuccess { (file, sec) ->
            model.clipSigDone = sig; BeaconHub.event("normal_record",
                mapOf("ai" to (mode == 0), "sec" to sec.toInt())); if (mode == 0) BeaconHub.event(
                "ai_start", mapOf("tier" to model._state.value.aiTier, "mode" to "normal"))
            model.armQqPending(file)
            L.i("录播 ${if (mode==0) "AI" else "普通"} → ${file.name} %.1fs".format(sec))
            // A playback error is swallowed so the clip still gets recorded as converted below.
            if (autoPlay) try { model.playPendingNow() } catch (_: Throwable) {}
            // The status text checks autoPlay before again.
            model._state.value = model._state.value.copy(clipConverting = false, clipConvertMsg = "",
                clipFile = file, clipSec = sec,
                status = if (autoPlay) tr("转换完成，正在外放") else if (again) tr("已按当前音色重新转换，点 ▶ 播放") else tr("转换完成，点 ▶ 播放"))
        }
        .onFailure { e -> L.e("录播转换失败", e)
            // On failure any earlier clipFile stays in state.
            model._state.value = model._state.value.copy(clipConverting = false, clipConvertMsg = "",
                status = tr("转换失败：{0}", e.message)) }
}
