/*
 * Hosts the app's main screen: the theme, bottom page bar, a single sub-page overlay, global
 * dialogs, and files shared into the app. Pages change from two sources. Bottom-bar taps set page
 * directly, and PageJump requests are applied once in a LaunchedEffect keyed on the request
 * counter. An open sub-page replaces the whole body, bar included, until back or the arrow clears
 * sub. VoicePage assembles the voice tab by calling the LazyListScope builders from the other ui2
 * files in a fixed order, passing them pickers and microphone-permission launchers.
 */
package com.ixvirel.calredor.ui2

import android.Manifest
import android.content.pm.PackageManager

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.SharedIn
import com.ixvirel.calredor.tr
import com.ixvirel.calredor.update.UpdateDialog

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 顶层页序号：[PageJump.go] 用它们切页。 */
object Pages {
    /**
     * These values only identify pages. The bar order comes from PAGE_BAR, and V2App's when
     * renders any value other than SETTINGS, TTS, LINK and ABOUT as the voice page.
     */
    const val VOICE = 0
    const val SETTINGS = 1
    const val ABOUT = 2
    const val LINK = 3
    const val TTS = 4
}

/** 底栏：页序号与标题，按显示顺序 */
private val PAGE_BAR = listOf(Pages.VOICE to "变声", Pages.TTS to "TTS", Pages.LINK to "传音", Pages.SETTINGS to "设置", Pages.ABOUT to "关于")

/** 页面统一内边距。 */
internal val PagePad = PaddingValues(horizontal = 12.dp, vertical = 6.dp)

/** 说明文字的颜色。 */
internal val summary: Color
    /**
     * The getter reads the theme on each access, so the colour follows theme changes.
     */
    @Composable get() = MiuixTheme.colorScheme.onSurfaceVariantSummary

/** 子页面：标题 + 内容，画在带返回键的顶栏下。 */
private class SubPage(val title: String, val content: @Composable () -> Unit)

/**
 * 主界面宿主：主题、顶层页切换（响应 [PageJump]）、子页面栈顶、各自决定显隐的弹窗，
 * 以及分享进来的文件（[SharedIn.uris]）。
 */
@Composable
fun V2App(vm: MainViewModel) {
    val st by vm.state.collectAsState()
    MiuixTheme {
        // page is saveable, so the tab survives recreation. sub holds a composable lambda and is
        // only remembered, so an open sub-page closes on recreation.
        var page by rememberSaveable { mutableIntStateOf(Pages.VOICE) }
        var sub by remember { mutableStateOf<SubPage?>(null) }
        // 跳页请求：req 与 done 不同才处理，处理完记 done，重组或旋转都不会重复。
        val req = PageJump.req.intValue
        LaunchedEffect(req) {
            // A jump also clears sub, so the target page is shown instead of staying hidden under
            // a sub-page.
            if (req != PageJump.done) { page = PageJump.page; sub = null; PageJump.done = req }
        }
        // Back is intercepted only while a sub-page is open. Otherwise the system back action goes
        // past this screen.
        BackHandler(enabled = sub != null) { sub = null }
        // 分享 / 打开进来的文件：经「导入音效包」入口的按音效包导入，其余导入本地音频。取走即清空。
        val shared by SharedIn.uris.collectAsState()
        LaunchedEffect(shared) {
            if (shared.isEmpty()) return@LaunchedEffect
            // The list is emptied before importing, so the same URIs are not imported twice. The
            // resulting empty emission reruns the effect, which stops at the isEmpty check.
            SharedIn.uris.value = emptyList()
            // toSfx is read when the files are handled, not when they arrive.
            if (SharedIn.toSfx) vm.importSfxPacks(shared) else vm.shareAudioToLocal(shared)
        }
        Box(Modifier.fillMaxSize().background(MiuixTheme.colorScheme.background).systemBarsPadding()) {
            // Copying sub into a local val lets the non-null smart cast hold inside this branch,
            // which a delegated var does not allow.
            val s = sub
            if (s != null) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { sub = null }, content = backIcon)
                        Text(s.title, fontSize = 18.sp)
                    }
                    // weight(1f) gives the content all the height left under the top bar.
                    Box(Modifier.weight(1f)) { s.content() }
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f)) {
                        // The log sub-page is opened from both the settings and about pages, so
                        // one lambda serves both.
                        val openLogs = { sub = SubPage(tr("日志")) { LogPage(vm) } }
                        when (page) {
                            Pages.SETTINGS -> SettingsPage(vm, st, openLogs, openManual = { sub = SubPage(tr("使用教程")) { ManualPage() } })
                            Pages.TTS -> TtsPage(vm, st)
                            Pages.LINK -> LinkPage()
                            Pages.ABOUT -> AboutPage(vm, openLogs,
                                openMirrors = { sub = SubPage(tr("下载镜像"), mirrorPage) },
                                openDisclaimer = { sub = SubPage(tr("免责声明"), disclaimerPage) },
                                openRefs = { sub = SubPage(tr("参考项目"), refsPage) },
                                openPrivacy = { sub = SubPage(tr("隐私说明"), privacyPage) },
                                openFeedback = { sub = SubPage(tr("反馈问题")) { FeedbackPage(vm) } })
                            else -> VoicePage(vm) { sub = SubPage(tr("新建音效包")) { PackPage(vm) } }
                        }
                    }
                    // The bar is built only in the else branch, so it is hidden while a sub-page
                    // is open. The button for the current page uses the primary colours.
                    Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        PAGE_BAR.forEach { (p, title) ->
                            TextButton(text = tr(title), onClick = { page = p },
                                colors = if (p == page) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
                        }
                    }
                }
            }
        }
        // These dialogs sit outside the Box and decide their own visibility, so they can appear
        // over any page or sub-page.
        UpdateDialog(liveOn = st.liveOn)
        // Navigation from dialogs uses PageJump.go rather than assigning page directly.
        DownloadNetHintDialog(openRepo = { PageJump.go(Pages.SETTINGS) })
        LatencyHelpDialog(vm, st, openLink = { PageJump.go(Pages.LINK) })
    }
}

/** 音色页：本地音色（选用）、变声各节；没有音色、缺基础模型时给出提示卡。右上角刷新重读已装模型。 */
@Composable
private fun VoicePage(vm: MainViewModel, openPack: () -> Unit) {
    // VoicePage collects state itself instead of taking st, so it always reads the latest value.
    val st by vm.state.collectAsState()
    val ctx = LocalContext.current
    // Single-file pickers. A cancelled pick yields null and is ignored.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::convertFile) }
    val pickIndex = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::importIndex) }
    // Two permission launchers exist because each resumes a different action once granted: this
    // one starts a clip recording, the one below toggles live voice change.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) vm.startClip() else vm.toast(tr("没有麦克风权限"))
    }
    val sfx = rememberSfxPickers(vm)
    val askMicLive = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) vm.toggleLive() else vm.toast(tr("没有麦克风权限"))
    }
    // The permission is checked at click time, not during composition, so a grant made elsewhere
    // is seen without recomposing.
    val micOk = { ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.End) {
            IconButton(onClick = { vm.refreshModels() }, content = refreshIcon)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item(content = beaconBanners)
            // Status and error lines appear only when there is something to show, and errors use
            // the theme's error colour.
            if (st.status.isNotBlank()) item { Text(st.status, color = summary, fontSize = 13.sp, modifier = Modifier.padding(PagePad)) }
            st.error?.let { item { Text(it, color = MiuixTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(PagePad)) } }
            item(content = localTimbreTitle)
            localVoices(vm, st)
            if (st.voices.isEmpty()) item(content = emptyCard)
            // The missing-model card is independent of the empty-voices card, so both can show
            // together.
            if (st.baseMissing) item { Card(Modifier.fillMaxWidth().padding(PagePad), content = missingModelText) }
            // Stopping live never asks for permission. When liveOn is true the toggle runs
            // directly, and a start asks only if the mic is not yet granted.
            liveSection(vm, st) { if (st.liveOn || micOk()) vm.toggleLive() else askMicLive.launch(Manifest.permission.RECORD_AUDIO) }
            repoVoices(vm, st)
            // The index picker accepts any file type, the audio picker only audio. The trailing
            // lambda is the record action, gated on the mic permission.
            voiceSections(vm, st, { pickAudio.launch("audio/*") }, { pickIndex.launch("*/*") }) {
                if (micOk()) vm.startClip()
                else askMic.launch(Manifest.permission.RECORD_AUDIO)
            }
            // Effects, presets and the sound board come last in the list, in that order.
            effectSection(vm, st)
            presets(vm, st)
            soundBoard(vm, st, sfx, openPack)
        }
    }
}
