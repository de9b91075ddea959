/*
 * Ensures the models for the requested voiceprint mode, saves and syncs it on success, then
 * reports the effective mode on the main thread.
 */
package com.ixvirel.calredor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 切换声纹功能模式：先确保所需模型就绪，成功后保存并同步；
 * 失败时回调当前仍生效的模式。
 */
suspend fun MainViewModel.setVpModeSuspend(want: Int, done: (Int) -> Unit) {
    // Checked before ensuring, so it records whether the models were missing beforehand.
    val needModel = !(if (want == 1) Voiceprint.modelReady(ctx) else GarronexStore.modelsReady(ctx))
    val ok = if (want == 1) vpEnsureModel() else focusEnsureModels()
    if (ok) {
        saveVpMode(want); syncVp(); commitAiTune()
        L.i("UI 声纹模式 → " + when (want) {
            1 -> "声纹门限 阈值=${vpThr()} 已录入=${Voiceprint.load(ctx) != null}"
            else -> "声纹聚焦（Garronex）已注册=${GarronexStore.printTime(ctx) != null}"
        })
    }
    withContext(Dispatchers.Main) {
        when {
            ok && want == 1 && Voiceprint.load(ctx) == null -> toast(tr("请先录入声纹，录入后声纹门限才生效"))
            ok && needModel && _state.value.liveOn -> toast(tr("模型已下载，下次开始变声时生效"))
        }
        // On failure the callback gets vpMode(), the mode still saved.
        done(if (ok) want else vpMode())
    }
}
