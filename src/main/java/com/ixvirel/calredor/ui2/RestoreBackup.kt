/*
 * Applies an already unpacked backup on the IO dispatcher, then clears busy and pending whatever
 * the outcome. Success closes the menu and sets restarted; failure calls BackupManager.discard and
 * warns that part of the data may already be written.
 */
package com.ixvirel.calredor.ui2

import android.content.Context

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
    busy: (String?) -> Unit,
    pending: (BackupCodec.Unpacked?) -> Unit,
    menu: (Boolean) -> Unit,
    restarted: (Boolean) -> Unit,
    model: MainViewModel,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { BackupManager.apply(context, unpacked) }
    }
    busy(null)
    // Cleared on failure too, so this unpacked backup is no longer offered for confirmation.
    pending(null)
    result.onSuccess {
        menu(false)
        restarted(true)
    }
    result.onFailure { e ->
        L.w("备份与恢复：恢复失败 " + e.javaClass.simpleName)
        // This runs after withContext has returned, so it runs on the caller's dispatcher, not on
        // IO.
        BackupManager.discard(context)
        model.toast(
            tr(
                "恢复失败：{0}。部分内容可能已写入，建议重新恢复一次",
                e.message ?: e.javaClass.simpleName,
            ),
        )
    }
}
