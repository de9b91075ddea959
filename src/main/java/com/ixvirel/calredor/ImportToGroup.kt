/*
 * Adds picked audio files to a named group one by one off the main thread, then reloads the sound
 * list and reports the result.
 */
package com.ixvirel.calredor

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.importToGroupTask(uris: List<Uri>, group: String) {
    var ok = 0; var fail = ""
    uris.forEachIndexed { i, uri ->
        _state.value = _state.value.copy(progressMsg = tr("正在添加 {0}/{1}…", i + 1, uris.size))
        withContext(Dispatchers.IO) { runCatching { importSoundToGroup(ctx, uri, group) } }
            .onSuccess { ok++ }
            .onFailure { fail = it.message ?: tr("解码失败"); L.e("添加音效失败", it) }
    }
    // The failure count is derived rather than tracked: with 5 files and 3 successes, it reports 2
    // failed, quoting only the last error.
    _state.value = _state.value.copy(sounds = SoundBoard.list(ctx),
        soundsMsg = tr("已添加 {0} 个到「{1}」", ok, if (group == "效果包") tr("预设音效") else group) +
            if (fail.isNotEmpty()) tr("，{0} 个失败：{1}", uris.size - ok, fail) else "",
        progressMsg = "")
}

/** 给分组 [group] 添一个音频：解码后存进该组 */
internal fun importSoundToGroup(ctx: Context, uri: Uri, group: String) = SoundBoard.importUri(ctx, uri, group)
