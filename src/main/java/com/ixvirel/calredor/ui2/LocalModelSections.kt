/*
 * Adds two groups of items to a lazy settings list, both driven by the `UiState` passed in and
 * both sending user actions to `MainViewModel`. The import group opens the system content picker
 * and hands the chosen Uri to `importPth`. While `progressMsg` is non-empty, that text replaces
 * the subtitle and disables the picker button, so it acts as both status and busy flag. The NPU
 * group resolves the device architecture first, then shows install and verification status, a
 * download/cancel button, verify and delete actions, an optional Maven mirror field and a progress
 * bar keyed to the "npu" download id.
 */
package com.ixvirel.calredor.ui2

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.QnnPack
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.deleteNpu
import com.ixvirel.calredor.downloadNpu
import com.ixvirel.calredor.npuMirror
import com.ixvirel.calredor.tr
import com.ixvirel.calredor.verifyNpu

import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField

/** 导入音色：选一个 RVC 的 .pth，转换成标准、省电两档后成为本地音色。 */
internal fun LazyListScope.pthSection(vm: MainViewModel, st: UiState) {
    item { SmallTitle(tr("导入音色")) }
    item {
        // The launcher is registered inside the item composable. A cancelled pick yields null and
        // nothing is imported.
        val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::importPth) }
        ItemRow(tr("导入 .pth 音色"), st.progressMsg.ifEmpty { tr("RVC v1 / v2，带音高，32k / 40k / 48k；转成标准、省电两档") }) {
            // The MIME filter accepts any file type; it is not narrowed to .pth files.
            TextButton(text = tr("选择 .pth"), onClick = { pick.launch("*/*") }, enabled = st.progressMsg.isEmpty())
        }
    }
}

/** NPU 加速：本机芯片的 QNN 运行库，下载（可填自定义 Maven 镜像）、校验、删除。 */
internal fun LazyListScope.npuSection(vm: MainViewModel, st: UiState) {
    item { SmallTitle(tr("NPU 加速")) }
    item {
        val ctx = LocalContext.current
        // A null architecture means no runtime package exists for this chip. The row then shows
        // the SoC name, or "?", with no buttons, and `return@item` ends only this item.
        val arch = QnnPack.deviceArch()
        if (arch == null) {
            ItemRow(tr("NPU 运行库"), tr("本机芯片不支持 NPU（{0}）", QnnPack.deviceSoc() ?: "?")) {}
            return@item
        }
        // The mirror text survives recreation and is read afresh on each download click; its first
        // value comes from the view model.
        var mirror by rememberSaveable { mutableStateOf(vm.npuMirror()) }
        // 下载、删除之后重查一次
        val have = remember(st.dlId, st.npuMsg) { QnnPack.installedDir(QnnPack.appDirs(ctx, arch, false), arch) != null }
        // `listOfNotNull` drops the installed and unverified markers when they do not apply. The
        // remaining parts are joined with " · ".
        ItemRow(tr("NPU 运行库"), listOfNotNull(tr("芯片 {0}（{1}）", QnnPack.deviceSoc() ?: "?", arch), mb(QnnPack.downloadBytes(arch)),
            if (have) tr("已装") else null, if (QnnPack.verified(arch)) null else tr("本芯片未经真机验证")).joinToString(" · ")) {
            // The same button starts and cancels. Both labels call `downloadNpu`, and it stays
            // enabled only when no download is running or the running one is "npu".
            TextButton(text = if (st.dlId == "npu") tr("取消下载") else tr("下载运行库"), onClick = { vm.downloadNpu(mirror) },
                enabled = st.dlId == null || st.dlId == "npu")
            TextButton(text = tr("校验"), onClick = vm::verifyNpu)
            TextButton(text = tr("删除"), onClick = vm::deleteNpu)
        }
        TextField(mirror, { mirror = it }, Modifier.fillMaxWidth().padding(PagePad), label = tr("Maven 镜像（可不填）"), singleLine = true)
        // The progress bar renders only while the active download id is "npu".
        DlBar(st, "npu")
        if (st.npuMsg.isNotEmpty()) Text(st.npuMsg, fontSize = 12.sp, color = summary, modifier = Modifier.padding(PagePad))
        TextButton(text = tr("运行库许可"), onClick = { openUrl(ctx, QnnPack.LICENSE_URL) }, modifier = Modifier.padding(PagePad))
    }
}
