/*
 * Imports picked sound files one at a time on the IO dispatcher, posting a progress message before
 * each, then reloads the sound list and posts one summary.
 */
package com.ixvirel.calredor

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.importSoundsTask(okUris: List<Uri>, skipped: Int, fx: Boolean) {
    var ok = 0
    // Holds only the latest failure's message, since each failure overwrites it.
    var fail = ""
    okUris.forEachIndexed { i, uri ->
        _state.value = _state.value.copy(progressMsg = tr("正在解码 {0}/{1}…", i + 1, okUris.size))
        // runCatching stops one bad file from ending the loop. On success, ok grows by the
        // returned count, e.g. 3 for a pack holding three effects.
        withContext(Dispatchers.IO) { runCatching { importSoundOne(fx, ctx, uri) } }
            .onSuccess { ok += it }
            .onFailure { L.e("素材导入失败", it); fail = it.message ?: tr("未知错误") }
    }
    _state.value = _state.value.copy(sounds = SoundBoard.list(ctx),
        soundsMsg = tr("已导入 {0} 个", ok) +
            (if (skipped > 0) tr("，跳过 {0} 个非 .mim3", skipped) else "") +
            (if (fail.isNotEmpty()) tr("，失败：{0}", fail) else ""),
        progressMsg = "")
}

/** 导入一个选中的文件：[fx] 时按 .mim3 音效包导入（返回收进的个数），否则解码进「本地」 */
internal fun importSoundOne(fx: Boolean, ctx: Context, uri: Uri): Int =
    if (fx) SoundBoard.importMim3Uri(ctx, uri).size else SoundBoard.importUri(ctx, uri).let { 1 }
