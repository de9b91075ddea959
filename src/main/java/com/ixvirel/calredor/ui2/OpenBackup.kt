/*
 * Reads a picked backup file on the IO dispatcher and passes the unpacked result to pending so the
 * user can confirm it first; a failed read only logs and toasts.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import android.net.Uri

import com.ixvirel.calredor.L
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.backup.BackupCodec
import com.ixvirel.calredor.backup.BackupManager
import com.ixvirel.calredor.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 读取备份后只放入待确认状态，由用户确认后再恢复。
internal suspend fun openBackup(
    context: Context,
    uri: Uri,
    busy: (String?) -> Unit,
    pending: (BackupCodec.Unpacked?) -> Unit,
    model: MainViewModel,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { BackupManager.inspect(context, uri) }
    }
    // Cleared before either branch, so the busy state ends whether inspect returned or threw.
    busy(null)
    result.onSuccess { pending(it) }
    result.onFailure { e ->
        L.w("备份与恢复：读取备份失败 " + e.javaClass.simpleName)
        // BadBackup gets a fixed message; other errors show their message, or the class name when
        // it has none.
        model.toast(
            if (e is BackupCodec.BadBackup) tr("不是有效的 CalreDor 备份文件")
            else tr("读取备份失败：{0}", e.message ?: e.javaClass.simpleName),
        )
    }
}
