/*
 * Builds the settings screen as one lazy list: section builders are called in a fixed order,
 * followed by static rows for backup, logs and the manual. The helpers `mb`, `DlBar` and `ItemRow`
 * are shared with the other section builders. `repoSection` lists repositories from `UiState`, and
 * only after a manifest is loaded does it add voices, base, sentence, TTS and pitch models, and
 * sounds. Their download buttons are disabled while any `dlId` is set, and each item shows a
 * progress bar only when its own id is the active one. `RepoInput` keeps the name and url text
 * locally and routes paste, check and add through the view model.
 */
package com.ixvirel.calredor.ui2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.FcpeStore
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.ModelStore
import com.ixvirel.calredor.TtsAssetStore
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.repo.ModelRepo
import com.ixvirel.calredor.repo.OfficialRepo
import com.ixvirel.calredor.repo.RepoRefreshGate
import com.ixvirel.calredor.repo.RepoShare
import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Delete
import top.yukonga.miuix.kmp.icon.extended.Paste
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 设置页：各功能的设置分节（模型仓库、导入音色、NPU 加速、声纹），末尾是备份与恢复、日志与使用教程的入口。 */
@Composable
fun SettingsPage(vm: MainViewModel, st: UiState, openLogs: () -> Unit = {}, openManual: () -> Unit = {}) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { SmallTitle(tr("模型仓库")) }
        repoSection(vm, st)
        pthSection(vm, st)
        npuSection(vm, st)
        voiceprintSection(vm, st)
        // `otherTitle` is passed directly as the item's composable content.
        item(content = otherTitle)
        item { BackupRestorePreference(vm, st) }
        item { ArrowPreference(tr("日志"), tr("查看、筛选、复制与导出日志"), openLogs) }
        item { ArrowPreference(tr("使用教程"), tr("各功能的用法与常见问题"), openManual) }
    }
}

/**
 * The unit switches at 1 MiB: 512000 gives "500.0 KB" and 3145728 gives "3.0 MB". `String.format`
 * uses the default locale, so the decimal separator can vary.
 */
internal fun mb(b: Long) = if (b < 1_048_576) String.format("%.1f KB", b / 1024.0) else String.format("%.1f MB", b / 1_048_576.0)

/** 下载中的进度条（[UiState.dlId] 是这一项时） */
@Composable
internal fun DlBar(st: UiState, id: String) {
    // Renders nothing unless this id is the active download.
    if (st.dlId != id) return
    LinearProgressIndicator(progress = st.dlProgress)
    // For example, progress 0.42 prints "42%" followed by the download name; `%.0f` rounds.
    Text(String.format("%.0f%%  %s", st.dlProgress * 100f, st.dlName), fontSize = 12.sp, color = summary)
}

/** 一行：说明文字 + 右侧按钮 */
@Composable
internal fun ItemRow(title: String, sub: String, content: @Composable () -> Unit) {
    // The subtitle is omitted when empty, and `content` goes in a row below the text.
    Card(Modifier.fillMaxWidth().padding(PagePad)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontSize = 15.sp)
            if (sub.isNotEmpty()) Text(sub, fontSize = 12.sp, color = summary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
        }
    }
}

/** 模型仓库：添加 / 粘贴 / 验仓库，已添加的仓库（启用、复制分享、删除），刷新后清单里的各类条目。 */
private fun LazyListScope.repoSection(vm: MainViewModel, st: UiState) {
    item { RepoInput(vm, st) }
    // The url is the item key, so each repository url must be unique within the list.
    items(st.repos, key = { it.url }) { r ->
        val ctx = LocalContext.current
        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                // An empty name falls back to a placeholder, and official repositories get a
                // prefix before the url.
                SwitchPreference(r.on, { vm.toggleRepo(r) }, r.name.ifEmpty { tr("未命名仓库") },
                    (if (OfficialRepo.isOfficial(r.url)) tr("官方仓库 · ") else "") + r.url)
            }
            // Copies the share text for this repository to the clipboard, then confirms with a
            // toast.
            TextButton(text = tr("分享"), onClick = { copy(ctx, RepoShare.format(r.name, r.url)); vm.toast(tr("已复制仓库分享")) })
            IconButton(onClick = { vm.removeRepo(r) }) { top.yukonga.miuix.kmp.basic.Icon(MiuixIcons.Delete, tr("删除仓库")) }
        }
    }
    item {
        Column(Modifier.padding(PagePad)) {
            // Disabled while loading, so manual refreshes cannot overlap.
            TextButton(text = if (st.repoLoading) tr("读取仓库…") else tr("刷新仓库"), enabled = !st.repoLoading,
                onClick = { vm.refreshRepo(RepoRefreshGate.Kind.MANUAL) })
            if (st.repoMsg.isNotEmpty()) Text(st.repoMsg, fontSize = 12.sp, color = MiuixTheme.colorScheme.error)
            if (st.status.isNotEmpty()) Text(st.status, fontSize = 12.sp, color = summary)
        }
    }
    // Returning here stops adding items, so nothing below appears until a manifest has been
    // loaded.
    val man = st.manifest ?: return
    item { SmallTitle(tr("音色")) }
    repoVoices(vm, st)
    if (man.base.isNotEmpty()) item {
        val ctx = LocalContext.current
        // One line per base file, marked installed when `ModelStore.locate` finds it; this row has
        // no buttons.
        ItemRow(tr("基础模型"), man.base.joinToString("\n") { f ->
            f.name + "  " + mb(f.size) + "  " + (if (ModelStore.locate(ctx, f.name) != null) tr("已装") else tr("缺")) }) {}
    }
    if (man.file.isNotEmpty()) item {
        // A model object is built on each composition from `man.file`, so the shared installed and
        // delete calls can handle the sentence model.
        val m = ModelRepo.RModel("file", tr("句级模型"), "", "", "", man.file)
        val ctx = LocalContext.current
        val have = ModelRepo.installed(ctx, m)
        ItemRow(tr("句级模型"), mb(m.totalSize) + (if (have) tr("  已装") else "")) {
            TextButton(text = tr("下载句级模型"), onClick = { vm.downloadFileModel() }, enabled = st.dlId == null)
            if (have) TextButton(text = tr("删除"), onClick = { vm.deleteModel(m) })
        }
        DlBar(st, "file")
    }
    if (man.tts.isNotEmpty()) item {
        val ctx = LocalContext.current
        // Installed only if every listed file exists with exactly the listed size; a missing file
        // has length 0.
        val have = man.tts.all { java.io.File(TtsAssetStore.dir(ctx), it.path).length() == it.size }
        ItemRow(tr("TTS 模型"), tr("{0} 个文件，{1}", man.tts.size, mb(man.ttsSize)) + (if (have) tr("  已装") else "")) {
            TextButton(text = tr("下载 TTS 模型"), onClick = { vm.downloadTts() }, enabled = st.dlId == null)
        }
        DlBar(st, "tts")
    }
    if (man.pitch.isNotEmpty()) item {
        val ctx = LocalContext.current
        // The subtitle shows the pitch model file name, plus an installed mark when
        // `FcpeStore.ready` is true.
        ItemRow(tr("音高模型"), FcpeStore.FILE + (if (FcpeStore.ready(ctx)) tr("  已装") else "")) {
            TextButton(text = tr("下载音高模型"), onClick = { vm.downloadPitch() }, enabled = st.dlId == null)
        }
        DlBar(st, "pitch")
    }
    if (man.sounds.isNotEmpty()) item { SmallTitle(tr("音效")) }
    // The "sound:" and "voice:" key prefixes keep an id shared between the two lists from
    // colliding in this one lazy list.
    items(man.sounds, key = { "sound:" + it.id }) { s ->
        ItemRow(s.name, s.pack + "  " + mb(s.size)) {
            TextButton(text = tr("下载音效"), onClick = { vm.downloadSound(s) }, enabled = st.dlId == null)
        }
        DlBar(st, s.id)
    }
}

/** 仓库里的音色：已装 / 缺文件标记，下载、补全、删除，试听片段。 */
internal fun LazyListScope.repoVoices(vm: MainViewModel, st: UiState) {
    val man = st.manifest ?: return
    items(man.models, key = { "voice:" + it.id }) { m ->
        val ctx = LocalContext.current
        // st.voices 随下载、删除刷新，拿它当 key 重查本机文件
        val (have, missing) = remember(m, st.voices, st.dlId) { ModelRepo.installed(ctx, m) to ModelRepo.missing(ctx, m) }
        // Missing files take precedence over the installed mark.
        val mark = when {
            missing.isNotEmpty() -> tr("  缺 {0} 个文件", missing.size)
            have -> tr("  已装")
            else -> ""
        }
        // Empty author or description fields are dropped before joining.
        ItemRow(m.name, listOf(m.author, m.desc, mb(m.totalSize) + mark).filter { it.isNotEmpty() }.joinToString(" · ")) {
            // Download when not installed; complete when partly missing, which passes `onlyMissing
            // = true`.
            if (!have || missing.isNotEmpty())
                TextButton(text = if (missing.isNotEmpty()) tr("补全") else tr("下载"),
                    onClick = { vm.downloadModel(m, onlyMissing = missing.isNotEmpty()) }, enabled = st.dlId == null)
            if (have) TextButton(text = tr("删除"), onClick = { vm.deleteModel(m) })
            // A preview keyed "male" gets the male label, and any other key gets the female label.
            m.preview.forEach { (k, c) ->
                TextButton(text = if (k == "male") tr("试听男声") else tr("试听女声"), onClick = { vm.previewVoice(m.id, k, c) })
            }
        }
        DlBar(st, m.id)
    }
}

/** 仓库地址输入：粘贴（分享块或链接）、验仓库、添加。 */
@Composable
private fun RepoInput(vm: MainViewModel, st: UiState) {
    val ctx = LocalContext.current
    // Both fields survive recreation and are cleared after a successful add.
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    Card(Modifier.fillMaxWidth().padding(PagePad)) {
        Column(Modifier.padding(12.dp)) {
            TextField(name, { name = it }, Modifier.fillMaxWidth(), label = tr("名称（可不填）"), singleLine = true)
            Row {
                TextField(url, { url = it }, Modifier.weight(1f), label = tr("仓库地址"))
                // Takes the text of the first clip item, or null when the clipboard is empty. A
                // filled result populates both fields; the other results only toast.
                IconButton(onClick = {
                    val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                    when (val f = vm.pasteRepo(clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString())) {
                        is RepoShare.Fill.Filled -> { name = f.name; url = f.url }
                        is RepoShare.Fill.Exists -> vm.toast(tr("这个仓库已经添加过了"))
                        RepoShare.Fill.None -> vm.toast(tr("剪贴板里没有仓库链接"))
                    }
                }) { top.yukonga.miuix.kmp.basic.Icon(MiuixIcons.Paste, tr("粘贴")) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(text = if (st.repoChecking) tr("验仓库中…") else tr("验仓库"), enabled = url.isNotBlank() && !st.repoChecking,
                    onClick = { vm.checkRepoUrl(url) })
                // If the url field holds a share block, its url and non-empty name win over the
                // typed ones. Both fields are cleared in either case.
                TextButton(text = tr("添加"), enabled = url.isNotBlank(), colors = ButtonDefaults.textButtonColorsPrimary(),
                    onClick = {
                        // 输入框里也可以直接贴分享块
                        val f = vm.pasteRepo(url) as? RepoShare.Fill.Filled
                        vm.addRepo(f?.name?.ifEmpty { null } ?: name, f?.url ?: url); name = ""; url = ""
                    })
            }
            // An error replaces the summary line, while warnings and the manifest URL are always
            // listed.
            st.repoCheck?.let { c ->
                if (c.error.isNotEmpty()) Text(c.error, fontSize = 13.sp, color = MiuixTheme.colorScheme.error)
                else Text(c.summary, fontSize = 13.sp)
                c.warnings.forEach { Text(it, fontSize = 12.sp, color = summary) }
                Text(c.manifestUrl, fontSize = 11.sp, color = summary)
            }
        }
    }
}

/**
 * The clip label is fixed as "repo"; the text is whatever the caller passes.
 */
private fun copy(ctx: Context, text: String) =
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("repo", text))
