package com.ixvirel.calredor.ui2

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixvirel.calredor.L
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.backup.BackupCodec
import com.ixvirel.calredor.backup.BackupManager
import com.ixvirel.calredor.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程写入备份内容；失败时丢弃并提示用户重新恢复。
internal suspend fun restoreBackup(
    context: Context,
    unpacked: BackupCodec.Unpacked,
    busy: MutableState<String?>,
    pending: MutableState<BackupCodec.Unpacked?>,
    menu: MutableState<Boolean>,
    restarted: MutableState<Boolean>,
    model: MainViewModel,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { BackupManager.apply(context, unpacked) }
    }
    // Cleared on success and failure alike, so a failed restore still drops the pending backup;
    // retrying means reopening the file.
    busy.value = null
    pending.value = null
    result.onSuccess {
        // Only a successful apply closes the menu and sets restarted.
        menu.value = false
        restarted.value = true
    }
    result.onFailure { e ->
        L.w("备份与恢复：恢复失败 " + e.javaClass.simpleName)
        BackupManager.discard(context)
        model.toast(
            tr(
                "恢复失败：{0}。部分内容可能已写入，建议重新恢复一次",
                e.message ?: e.javaClass.simpleName,
            ),
        )
    }
}
