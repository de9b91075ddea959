/*
 * Shows a settings entry whose dialog backs up to a zip document the user picks or restores from
 * one. Saving goes from the create-document launcher into saveBackup. Restoring goes from the
 * open-document launcher into openBackup, whose result lands in pending and opens a confirmation
 * dialog. Confirming runs restoreBackup, which can clear or replace pending, close the main dialog
 * and raise a restart prompt. The working text is shared by every dialog: while it is non-null,
 * all action buttons are disabled and both dismissable dialogs ignore dismissal.
 */
package com.ixvirel.calredor.ui2

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.L
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.backup.BackupCodec
import com.ixvirel.calredor.backup.BackupManager
import com.ixvirel.calredor.inject.MicInjector
import com.ixvirel.calredor.tr
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Values of 1048576 bytes and up show as MB with one decimal. Smaller values show as KB, rounded
 * up by adding 1023 before integer division: 1 gives 1 KB, 0 gives 0 KB, and 1048575 gives 1024
 * KB. format uses the default locale, so the decimal separator can be a comma.
 */
internal fun sizeText(b: Long): String =
    if (b >= 1048576L) "%.1f MB".format(b / 1048576.0)
    else "${(b + 1023) / 1024} KB"

/** 「备份与恢复」入口。
 *  点开弹窗：备份到用户选的文件 / 从文件恢复（后者先解析预览再确认）。 */
@Composable
internal fun BackupRestorePreference(vm: MainViewModel, st: UiState) {
    // Captured for the launchers' coroutines, for discarding the staged backup and for restarting.
    val ctx = LocalContext.current
    // Tied to this composable's composition, so backup and restore coroutines are cancelled if it
    // leaves the screen.
    val scope = rememberCoroutineScope()
    /** 主弹窗开关；进度期间禁止关。进度文案 = 主弹窗里正在做的事。 */
    var show by remember { mutableStateOf(false) }
    // Null means idle. Any text is shown as progress, and it also acts as the lock that disables
    // buttons and blocks dismissal.
    var working by remember { mutableStateOf<String?>(null) }
    /** 预览好的备份（等用户确认恢复的那一份）。非空 = 「从备份恢复」弹窗显示中。 */
    var pending by remember { mutableStateOf<BackupCodec.Unpacked?>(null) }
    // Once set, nothing here resets it, so the restart dialog stays until the app restarts.
    var restartPrompt by remember { mutableStateOf(false) }

    // Cancelling the picker gives a null uri and returns early, so working is never set and
    // nothing stays locked.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set synchronously before launching, so the buttons are disabled on the next frame,
        // before the coroutine has done anything.
        working = tr("正在备份…")
        scope.launch { saveBackup(ctx, uri, { working = it }, vm) }
    }
    // The type list is passed at launch time, so the result callback only has to handle the uri.
    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        working = tr("正在读取备份…")
        // The last callback stores the parsed backup in pending and clears working, which brings
        // up the confirmation dialog. The progress callback lets openBackup replace the text as it
        // goes.
        scope.launch { openBackup(ctx, uri, { working = it }, { pending = it; working = null }, vm) }
    }

    // Only opens the dialog; all work starts from the dialog's buttons.
    ArrowPreference(
        title = tr("备份与恢复"),
        summary = tr("把设置、预设、音效、声纹等备份到本地文件，不含模型"),
        onClick = { show = true }
    )

    if (show) {
        // Dismissal is ignored while working is non-null, so the user cannot close the dialog in
        // the middle of a backup or read.
        WindowDialog(
            show = true,
            title = tr("备份与恢复"),
            summary = tr("备份全部自定义内容：设置、用户预设、模型仓库地址、音色别名与排序、音效、声纹录入、常用语音。" +
                    "不含模型和音色文件，也不含日志、录音和输出。文件只保存在你选的位置，不会上传。"),
            onDismissRequest = { if (working == null) show = false },
        ) {
            Column {
                // Shows only while an operation is in progress.
                working?.let {
                    Text(
                        text = it,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }
                // 备份、恢复并排各占半行；关闭独占整行。
                // 操作期间（备份/恢复中）禁用；关闭同理。
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The suggested file name comes from defaultName each time the button is
                    // pressed.
                    TextButton(
                        text = tr("备份到文件"),
                        onClick = { saveLauncher.launch(BackupManager.defaultName()) },
                        enabled = working == null,
                        modifier = Modifier.weight(1f)
                    )
                    // Generic and wildcard types are included so zip files that a provider reports
                    // under another type can still be picked.
                    TextButton(
                        text = tr("从文件恢复"),
                        onClick = {
                            openLauncher.launch(
                                arrayOf(
                                    "application/zip",
                                    "application/x-zip-compressed",
                                    "application/octet-stream",
                                    "*/*"
                                )
                            )
                        },
                        enabled = working == null,
                        modifier = Modifier.weight(1f)
                    )
                }
                // Full width below the row, and locked like the other buttons.
                TextButton(
                    text = tr("关闭"),
                    onClick = { show = false },
                    enabled = working == null,
                    colors = top.yukonga.miuix.kmp.basic.ButtonDefaults.textButtonColorsPrimary(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                )
            }
        }
    }

    // 恢复确认弹窗：展示备份内容与来源，确认后才应用。
    pending?.let { unpacked ->
        val m = unpacked.manifest
        // Recomputed on every recomposition. It is true if either the UI state or MicInjector
        // reports live processing, and it controls both the warning and the stop before restoring.
        val engineOn = st.liveOn || MicInjector.liveOn
        // Dismissing clears pending and discards the staged backup, but only when idle. This
        // dialog can appear while the main dialog is still open.
        WindowDialog(
            show = true,
            title = tr("从备份恢复"),
            onDismissRequest = { if (working == null) { pending = null; BackupManager.discard(ctx) } },
        ) {
                Column {
                    // Keys missing from counts show as 0 below.
                    val counts = m.counts
                    Text(
                        buildList {
                            // A blank creation time shows as "?".
                            add(tr("备份时间：{0}", m.createdAt.ifBlank { "?" }))
                            add(tr("来自版本：{0}", m.appVersionName))
                            // The settings total is the sum of the sizes of every prefs group.
                            add(
                                tr("设置项：{0} 个（其中用户预设 {1} 个、模型仓库 {2} 个、音色别名 {3} 个）",
                                    unpacked.prefs.values.sumOf { it.size },
                                    counts["userPresets"] ?: 0, counts["repos"] ?: 0,
                                    counts["voiceAliases"] ?: 0)
                            )
                            // File counts are looked up per folder key; an absent folder counts as
                            // 0.
                            add(
                                tr("音效 {0} 个文件 · 声纹 {1} 个文件 · 常用语音 {2} 个文件",
                                    unpacked.files["sounds"]?.size ?: 0,
                                    unpacked.files["voiceprint"]?.size ?: 0,
                                    unpacked.files["tts_library"]?.size ?: 0)
                            )
                        }.joinToString("\n"),
                        fontSize = 14.sp
                    )
                    // 备份来自更新的版本时提前提示。
                    if (BackupManager.fromNewer(m)) {
                        // Only a warning: restoring stays allowed.
                        Text(
                            tr("这个备份来自更新的版本，本机版本不认识的设置会被忽略，其余照常恢复。"),
                            fontSize = 13.sp,
                            color = MiuixTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                    // Uses the value captured for this composition, which is the same one the
                    // restore button checks.
                    if (engineOn) {
                        Text(
                            tr("变声正在运行，恢复前会先停止变声。"),
                            fontSize = 13.sp,
                            color = MiuixTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                    // Shown every time, whatever the manifest contains.
                    Text(
                        tr("恢复会覆盖本机当前的设置、预设、音效、声纹和常用语音（已下载的模型不受影响），" +
                            "完成后需要重启 App。"),
                        fontSize = 13.sp,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    // Progress reported by restoreBackup appears here, inside the confirmation
                    // dialog.
                    working?.let {
                        Text(it, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    // 同一行取消/确认；取消丢弃暂存包，确认才动手。
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Discards the staged data right away; restoring again requires picking
                        // the file again.
                        TextButton(
                            text = tr("取消"),
                            onClick = { pending = null; BackupManager.discard(ctx) },
                            enabled = working == null,
                            modifier = Modifier.weight(1f)
                        )
                        // Stopping happens in the click handler itself, before working is set and
                        // before the coroutine starts.
                        TextButton(
                            text = tr("恢复"),
                            onClick = {
                                if (engineOn) {
                                    // Logged only when live processing was detected.
                                    L.i("备份与恢复：恢复前停止变声")
                                    vm.stopAll()
                                }
                                working = tr("正在恢复…")
                                scope.launch {
                                    // The callbacks report progress, replace pending and clear
                                    // working, close the main dialog, and raise the restart
                                    // prompt. Which of them restoreBackup calls depends on the
                                    // outcome.
                                    restoreBackup(ctx, unpacked, { working = it },
                                        { pending = it; working = null }, { show = false },
                                        { restartPrompt = true }, vm)
                                }
                            },
                            enabled = working == null,
                            colors = top.yukonga.miuix.kmp.basic.ButtonDefaults
                                .textButtonColorsPrimary(),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
    }

    // An empty onDismissRequest makes this dialog non-dismissable.
    if (restartPrompt) {
        WindowDialog(
            show = true,
            title = tr("恢复完成"),
            summary = tr("需要重启 App 才能生效。"),
            onDismissRequest = {},
        ) {
            // The only way out of the prompt.
            TextButton(
                text = tr("立即重启"),
                onClick = { BackupManager.restart(ctx) },
                colors = top.yukonga.miuix.kmp.basic.ButtonDefaults.textButtonColorsPrimary(),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
