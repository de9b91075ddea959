/*
 * Collects a problem description, an optional contact, up to five screenshots and a log switch,
 * then hands the form to FeedbackSubmitJob in a coroutine scoped to the page. Every field is a
 * remembered MutableState. The job receives the state holders themselves, including busy and
 * stage, not copies of their values. sizeOf records each picked image's byte length at pick time.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.BeaconHub
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.tr
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference

/** 反馈页：描述、联系方式、截图（至多 5 张）、附带日志，提交交给 [FeedbackSubmitJob]。后台未启用时顶部先说明。 */
@Composable
fun FeedbackPage(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember rather than rememberSaveable, so the form is lost when the page leaves
    // composition or the activity is recreated.
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val shots = remember { mutableStateOf(emptyList<Shot>()) }
    // Logs are attached unless the user turns this off.
    val withLog = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    // Progress text for the submission; nothing is drawn for it while it is empty.
    val stage = remember { mutableStateOf("") }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        shots.value = (shots.value + uris.map { Shot(it, sizeOf(ctx, it)) }).distinctBy { it.uri }.take(5)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (!BeaconHub.enabled) Card(Modifier.fillMaxWidth().padding(PagePad), content = ComposableSingletonsBeaconUiKt.lambda536039441)
        Card(Modifier.fillMaxWidth().padding(PagePad)) {
            Column(Modifier.padding(12.dp)) {
                TextField(content.value, { content.value = it }, Modifier.fillMaxWidth(), label = tr("描述问题"), minLines = 4)
                TextField(contact.value, { contact.value = it }, Modifier.fillMaxWidth(), label = tr("联系方式（选填）"), singleLine = true)
            }
        }
        // The picker accepts any image type and allows several images in one pick.
        ArrowPreference(tr("添加截图"), tr("已选 {0} 张", shots.value.size), onClick = { pick.launch("image/*") })
        SwitchPreference(withLog.value, { withLog.value = it }, tr("附带日志"), tr("日志不含录音"))
        if (stage.value.isNotEmpty()) Text(stage.value, color = summary, fontSize = 13.sp, modifier = Modifier.padding(PagePad))
        // Submit stays disabled while a submission runs or while the description is blank.
        TextButton(text = tr("提交"), enabled = !busy.value && content.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth().padding(PagePad), colors = ButtonDefaults.textButtonColorsPrimary(),
            onClick = {
                busy.value = true
                scope.launch { FeedbackSubmitJob(content, contact, shots, withLog, busy, stage, ctx, vm::toast, false, vm.state.value.aiTier)() }
            })
    }
}

/**
 * Reads the length from the provider's asset descriptor. A missing descriptor or an exception
 * gives 0, and AssetFileDescriptor reports -1 when the length is unknown.
 */
private fun sizeOf(ctx: Context, uri: Uri): Long =
    runCatching { ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: 0L
