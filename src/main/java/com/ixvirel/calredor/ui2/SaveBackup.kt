/*
 * Writes a backup to the given uri on the IO dispatcher and reports the result in a toast, with
 * counts taken from the returned manifest.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import android.net.Uri

import com.ixvirel.calredor.L
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.backup.BackupManager
import com.ixvirel.calredor.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBackup(
    context: Context,
    uri: Uri,
    busy: (String?) -> Unit,
    model: MainViewModel,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { BackupManager.backup(context, uri) }
    }
    busy(null)
    result.onSuccess { done ->
        val files = done.manifest.roots.values.sumOf { it.files }
        // The values of prefs are counts, so their sum is the number of settings shown in the
        // toast.
        val prefs = done.manifest.prefs.values.sum()
        model.toast(tr("备份完成：{0} 项设置、{1} 个文件，共 {2}", prefs, files, sizeText(done.bytes)))
    }
    result.onFailure { e ->
        L.w("备份与恢复：备份失败 " + e.javaClass.simpleName)
        model.toast(tr("备份失败：{0}", e.message ?: e.javaClass.simpleName))
    }
}
