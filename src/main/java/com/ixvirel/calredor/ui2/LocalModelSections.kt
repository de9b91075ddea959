package com.ixvirel.calredor.ui2

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyListScope

import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.TextButton

/** 导入音色：选一个 RVC 的 .pth，转换成标准、省电两档后成为本地音色。 */
internal fun LazyListScope.pthSection(vm: MainViewModel, st: UiState) {
    item { SmallTitle(tr("导入音色")) }
    item {
        val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::importPth) }
        ItemRow(tr("导入 .pth 音色"), st.progressMsg.ifEmpty { tr("RVC v1 / v2，带音高，32k / 40k / 48k；转成标准、省电两档") }) {
            TextButton(text = tr("选择 .pth"), onClick = { pick.launch("*/*") }, enabled = st.progressMsg.isEmpty())
        }
    }
}
