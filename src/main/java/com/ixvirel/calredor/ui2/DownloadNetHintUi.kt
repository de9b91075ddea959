/*
 * Shows a help dialog with fallback steps for slow or interrupted model downloads, driven entirely
 * by the shared DownloadNetHint.show flag. The flag is read on every composition, so any button or
 * dismissal that sets it to false closes the dialog; the repository-settings button clears it
 * before calling openRepo.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.repo.DownloadNetHint
import com.ixvirel.calredor.tr
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.window.WindowDialog

/** 下载慢或中断时的备用方案引导对话框。 */
@Composable
fun DownloadNetHintDialog(openRepo: () -> Unit) {
    // Nothing is emitted while the flag is false, which is why the dialog below can pass show =
    // true unconditionally.
    if (!DownloadNetHint.show.value) return
    val ctx = LocalContext.current
    WindowDialog(
        show = true, title = tr("下载慢或中断？"),
        onDismissRequest = { DownloadNetHint.show.value = false },
    ) {
        Text(tr("这通常是网络问题，与 App 无关。可以试试："), fontSize = 14.sp)
        listOf(
            tr("1. 换用备用仓库：在模型仓库设置里添加或切换，地址可在 QQ 群或腾讯频道获取"),
            tr("2. 换个网络，比如改用移动数据（很多用户反馈会变快）"),
            tr("3. 去腾讯频道「素材分享」板块，搜 #基础模型 下载两个基础模型，再下载需要的音色模型，回 App 导入"),
        ).forEach { Text(it, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
        TextButton(text = tr("打开模型仓库设置"), onClick = { DownloadNetHint.show.value = false; openRepo() },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
        // This button leaves the flag set, so the dialog stays open after the channel is opened.
        TextButton(text = tr("去腾讯频道"), onClick = { openQqChannel(ctx) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        TextButton(text = tr("知道了"), onClick = { DownloadNetHint.show.value = false },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = ButtonDefaults.textButtonColorsPrimary())
    }
}
