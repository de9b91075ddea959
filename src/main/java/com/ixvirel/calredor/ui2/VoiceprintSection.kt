/*
 * Draws the voiceprint part of the settings page as one card: mode buttons, download bars,
 * enrollment with progress, deletion and, in gate mode, the acceptance threshold. The card reads
 * UiState and calls MainViewModel, with mode indices 0–2 matching VP_MODES. The mode buttons lock
 * while any download runs (dlId set) or enrollment is in progress. The enroll button asks for
 * microphone permission only when starting.
 */
package com.ixvirel.calredor.ui2

import android.Manifest
import android.content.pm.PackageManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

/** 模式：0 关、1 声纹门限、2 声纹聚焦（Garronex），与 [MainViewModel.vpMode] 同序 */
private val VP_MODES = listOf("关", "声纹门限", "声纹聚焦")

/**
 * 设置页的声纹一节：模式（门限、聚焦先确保模型，下载进度在这里）、录入（录入中再点 = 停止，带进度）、
 * 删除，门限模式下的放行阈值（手动调整、一键采用建议阈值）。
 */
internal fun LazyListScope.voiceprintSection(vm: MainViewModel, st: UiState) {
    item { SmallTitle(tr("声纹")) }
    item {
        val ctx = LocalContext.current
        // Once permission is granted, enrollment starts straight away. A denial only toasts.
        val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) vm.vpEnroll() else vm.toast(tr("没有麦克风权限"))
        }
        var editThr by remember { mutableStateOf(false) }
        Card(Modifier.fillMaxWidth().padding(PagePad)) {
            Column(Modifier.padding(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    VP_MODES.forEachIndexed { m, t ->
                        TextButton(text = tr(t), onClick = { vm.setVpMode(m) }, enabled = st.dlId == null && !st.vpEnrolling,
                            colors = if (st.vpMode == m) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
                    }
                }
                // Any mode other than 1 or 2 reads as off.
                Text(tr(when (st.vpMode) {
                    1 -> "声纹门限：变声时只放行本人的声音，别人的声音压低 20 dB"
                    2 -> "声纹聚焦（Garronex）：按注册的声纹聚焦本人的声音"
                    else -> "声纹功能已关闭"
                }), fontSize = 12.sp, color = summary)
                DlBar(st, "vp")
                DlBar(st, "focus")
                Text(st.vpMsg, fontSize = 13.sp)
                if (st.vpEnrolling) LinearProgressIndicator(progress = st.vpProgress)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // During enrollment the same vpEnroll call stops it, so permission is checked
                    // only before starting.
                    TextButton(text = if (st.vpEnrolling) tr("停止录入") else tr("录入声纹"), onClick = {
                        if (st.vpEnrolling || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED) vm.vpEnroll()
                        else askMic.launch(Manifest.permission.RECORD_AUDIO)
                    })
                    // Deleting is disabled while enrolling.
                    TextButton(text = tr("删除声纹"), onClick = { vm.vpDelete() }, enabled = !st.vpEnrolling)
                }
                // The threshold controls exist only in gate mode (1).
                if (st.vpMode == 1) {
                    // Shown with two decimals, so 0.456 reads as 0.46.
                    Text(tr("放行阈值 {0}", "%.2f".format(st.vpThr)), fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(text = tr("调整阈值"), onClick = { editThr = true })
                        TextButton(text = tr("采用建议阈值"), onClick = { vm.adoptVpSuggest() })
                    }
                }
            }
        }
        // The threshold is edited from 0.05 to 0.95 in steps of 0.05.
        if (editThr) NumberInputDialog(tr("放行阈值"), tr("相似度"), st.vpThr, 0.05f, 0.95f, 0.05f, { editThr = false }, vm::setVpThr)
    }
}
