/*
 * Imports shared audio URIs one by one into local audio, counting successes and collecting failure
 * messages, then refreshes the list and summary.
 */
package com.ixvirel.calredor

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把分享进来的一个或多个音频导入“本地音频”。 */
suspend fun MainViewModel.shareAudioToLocalSuspend(audio: List<Uri>) {
        var ok = 0; val errs = mutableListOf<String>()
        audio.forEachIndexed { i, u ->
            _state.value = _state.value.copy(status = tr("正在导入 {0}/{1}…", i + 1, audio.size))
            val imported = withContext(Dispatchers.IO) {
                // runCatching keeps one failed URI from stopping the rest of the loop.
                runCatching { SoundBoard.importShared(ctx, u, "本地") }
            }.also { if (it.isSuccess) ok++ }
            imported.onFailure { e ->
                L.e("分享音频导入本地音频失败", e)
                errs += (e.message ?: e.javaClass.simpleName)
            }
        }
        // With 3 URIs and 1 failure, the message reports 2 imported plus the first error.
        _state.value = _state.value.copy(sounds = SoundBoard.list(ctx), soundsMsg = if (ok == 0)
            tr("导入失败：{0}", errs.firstOrNull() ?: tr("未知错误"))
        else tr("已导入 {0} 个到本地音频", ok) + if (errs.isEmpty()) "" else tr("，{0} 个失败：{1}", errs.size, errs.first()),
            status = "")
}
