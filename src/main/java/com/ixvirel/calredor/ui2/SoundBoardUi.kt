/*
 * Builds the sound board, preset and pack-builder screens as Compose UI over MainViewModel and its
 * UiState. rememberSfxPickers registers three multi-file pickers and wraps them in SfxPickers,
 * whose callbacks soundBoard attaches to its buttons. The add-to-group picker reads a remembered
 * group name that its callback stores just before launching. soundBoard and presets are
 * LazyListScope extensions, so the voice page inlines their items into its own list; they read st
 * on each recomposition and send every action back to vm. PackPage keeps the whole pack draft in
 * local state until the build button hands a copy to vm.buildPack.
 */
package com.ixvirel.calredor.ui2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.SoundBoard
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Edit
import top.yukonga.miuix.kmp.window.WindowDialog

/** 音效板选文件的入口：导入音频（进「本地」）、导入音效包、给分组添加音频 */
internal class SfxPickers(val audio: () -> Unit, val packs: () -> Unit, val addTo: (String) -> Unit)

@Composable
internal fun rememberSfxPickers(vm: MainViewModel): SfxPickers {
    /**
     * Group for the next add-to-group pick. It is saveable, so the value survives activity
     * recreation while the system picker is open and the result callback still sees it.
     */
    var group by rememberSaveable { mutableStateOf("") }
    /**
     * The audio and pack launchers share one import call and differ only in the flag: false for
     * plain audio, true for packs.
     */
    val audio = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { vm.importSounds(it, false) }
    val packs = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { vm.importSounds(it, true) }
    /**
     * group is read when the result arrives, so the files go to whichever group addTo stored last.
     */
    val add = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { vm.importToGroup(it, group) }
    return SfxPickers({ audio.launch("audio/*") }, { packs.launch("*/*") }, { group = it; add.launch("audio/*") })
}

/** 分组显示名：内置效果包叫「预设音效」 */
private fun groupName(g: String) = if (g == SoundBoard.PACK_FX) tr("预设音效") else g

/**
 * 音效板（音色页「其他」里）：导入、外放设置、按分组列出的声音（试听、外放、送麦、改名删除），
 * 分组的添加与导出，新建音效包（[openPack]）。
 */
internal fun LazyListScope.soundBoard(vm: MainViewModel, st: UiState, pick: SfxPickers, openPack: () -> Unit) {
    item {
        // The subtitle prefers the import progress message and falls back to the sounds message
        // only while progress is empty.
        ItemRow(tr("音效板"), st.progressMsg.ifEmpty { st.soundsMsg }) {
            TextButton(text = tr("导入音频"), onClick = pick.audio)
            TextButton(text = tr("导入音效包"), onClick = pick.packs)
            IconButton(onClick = { vm.refreshSounds() }, content = refreshIconMenu)
        }
    }
    item {
        // The dialog's open flag lives inside the item, so it is not saved across recreation.
        var edit by remember { mutableStateOf(false) }
        // Gain is stored as a 0..1 fraction and shown as a percent truncated by toInt. For
        // example, 0.755 shows as 75.
        ItemRow(tr("外放设置"), tr("音量 {0}%，{1}", (st.sfxGain * 100).toInt(), if (st.sfxLoop) tr("循环") else tr("单次"))) {
            TextButton(text = tr("音效音量"), onClick = { edit = true })
            TextButton(text = if (st.sfxLoop) tr("改为单次") else tr("改为循环"), onClick = { vm.setSfxLoop(!st.sfxLoop) })
            TextButton(text = tr("停止外放"), onClick = vm::stopSfx)
        }
        // The dialog edits in percent (0–100, step 5), and the result is divided by 100 before
        // setSfxGain, so 40 is stored as 0.4.
        if (edit) NumberInputDialog(tr("音效音量"), "%", st.sfxGain * 100, 0f, 100f, 5f, { edit = false }) { vm.setSfxGain(it / 100f) }
    }
    // groupBy keeps packs in first-seen order and sounds in their original order within each pack,
    // so headers follow the order of st.sounds.
    st.sounds.groupBy { it.pack }.forEach { (g, sounds) ->
        item(key = "group:$g") {
            val ctx = LocalContext.current
            // Pack metadata is read again only when the group name or its sound count changes, not
            // on every recomposition.
            val info = remember(g, sounds.size) { SoundBoard.packInfo(ctx, g) }
            // The subtitle joins the count, author and description with " · ". A null or empty
            // author or description is dropped, so a pack without metadata shows only the count.
            ItemRow(groupName(g), listOfNotNull(tr("{0} 个声音", sounds.size), info?.author?.ifEmpty { null }, info?.description?.ifEmpty { null })
                .joinToString(" · ")) {
                TextButton(text = tr("添加"), onClick = { pick.addTo(g) })
                // The local group gets an add button but no export button.
                if (g != SoundBoard.PACK_LOCAL) TextButton(text = tr("导出"), onClick = { vm.exportGroup(g) })
            }
        }
        // Keying rows by sound id makes each row's remembered edit flag follow its sound when the
        // list changes.
        items(sounds, key = { "sound:" + it.id }) { s ->
            var edit by remember { mutableStateOf(false) }
            // Duration is shown in seconds with one decimal, so durMs 1500 shows as 1.5.
            ItemRow(s.name, tr("{0} 秒", "%.1f".format(s.durMs / 1000f))) {
                // The label switches on whether st.sfxPreview equals this id. Both labels call the
                // same vm.preview(s).
                TextButton(text = if (st.sfxPreview == s.id) tr("停止") else tr("试听"), onClick = { vm.preview(s) })
                TextButton(text = tr("外放"), onClick = { vm.playSfx(s) })
                // Sending to the mic passes only the sound's id, while speaker playback and
                // preview pass the whole sound.
                TextButton(text = tr("送麦"), onClick = { vm.playSound(s.id) }, colors = ButtonDefaults.textButtonColorsPrimary())
                // 内置预设音效不能改名、删除
                if (!SoundBoard.isPreset(s)) IconButton(onClick = { edit = true }) { Icon(MiuixIcons.Edit, tr("改名或删除 {0}", s.name)) }
            }
            // The dialog gets a callback that clears edit, which is how it closes after rename,
            // delete or cancel.
            if (edit) SoundEditDialog(vm, s) { edit = false }
        }
    }
    item { ItemRow(tr("音效包"), tr("把几个音频打成 .mim3 音效包，发给别人导入")) { TextButton(text = tr("新建音效包"), onClick = openPack) } }
}

/** 改名或删除一个声音 */
@Composable
private fun SoundEditDialog(vm: MainViewModel, s: SoundBoard.Sound, onDismiss: () -> Unit) {
    // The field starts from the sound's current name and keeps typed text across recompositions
    // while the dialog stays open.
    var name by remember { mutableStateOf(s.name) }
    WindowDialog(show = true, title = s.name, onDismissRequest = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            TextField(name, { name = it }, Modifier.fillMaxWidth(), label = tr("新名字"), singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Delete acts at once without a confirmation step, then closes the dialog.
                TextButton(text = tr("删除"), onClick = { vm.deleteSound(s); onDismiss() })
                TextButton(text = tr("取消"), onClick = onDismiss)
                // Rename is enabled only for a non-blank name that differs from the current one.
                // vm receives the text as typed, without trimming.
                TextButton(text = tr("改名"), enabled = name.isNotBlank() && name != s.name, colors = ButtonDefaults.textButtonColorsPrimary(),
                    onClick = { vm.renameSound(s, name); onDismiss() })
            }
        }
    }
}

/** 我的预设：把当前音调与效果存下来、应用、复制分享码，粘贴别人的分享码 */
internal fun LazyListScope.presets(vm: MainViewModel, st: UiState) {
    item {
        val ctx = LocalContext.current
        // Saveable so typed text survives recreation. It is cleared right after savePreset is
        // called.
        var name by rememberSaveable { mutableStateOf("") }
        Card(Modifier.fillMaxWidth().padding(PagePad)) {
            Column(Modifier.padding(12.dp)) {
                Text(tr("我的预设"), fontSize = 15.sp)
                Text(tr("存下当前的音调与效果，可复制分享码发给别人"), fontSize = 12.sp, color = summary)
                TextField(name, { name = it }, Modifier.fillMaxWidth(), label = tr("预设名"), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(text = tr("保存预设"), onClick = { vm.savePreset(name); name = "" })
                    TextButton(text = tr("粘贴分享码"), onClick = {
                        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                        vm.pastePreset(clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString())
                    })
                }
            }
        }
    }
    // Keys are built from the preset name, so each row's state follows its preset by name.
    items(st.presets, key = { "preset:" + it.name }) { p ->
        val ctx = LocalContext.current
        // The subtitle shows the preset's live-mode label and its signed semitone shift.
        ItemRow(p.name, tr("{0} · {1} 半音", vm.liveLabel(p.mode), fmtSigned(p.semis))) {
            TextButton(text = tr("应用"), onClick = { vm.applyPreset(p) }, colors = ButtonDefaults.textButtonColorsPrimary())
            // Copies the preset's share code to the clipboard as plain text labelled "preset",
            // then confirms with a toast.
            TextButton(text = tr("分享"), onClick = {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("preset", p.toShareCode()))
                vm.toast(tr("已复制预设分享码"))
            })
            TextButton(text = tr("删除"), onClick = { vm.deletePreset(p) })
        }
    }
}

/** 新建音效包：包信息、添加的音频（条目名可改、可移除），打包到 下载/CalreDor */
@Composable
internal fun PackPage(vm: MainViewModel) {
    val st by vm.state.collectAsState()
    val ctx = LocalContext.current
    // Group, author and description are saveable. The items list below is only remembered, so
    // added audio is not kept if the activity is recreated.
    var group by rememberSaveable { mutableStateOf("") }
    var author by rememberSaveable { mutableStateOf("") }
    var desc by rememberSaveable { mutableStateOf("") }
    val items = remember { mutableStateListOf<SoundBoard.PackItem>() }
    val add = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { us ->
        us.forEach { items += SoundBoard.PackItem(it, SoundBoard.displayName(ctx, it), SoundBoard.audioExt(ctx, it)) }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item(content = packageInfoTitle)
        item {
            Column(Modifier.padding(PagePad)) {
                TextField(group, { group = it }, Modifier.fillMaxWidth(), label = tr("分组名"), singleLine = true)
                TextField(author, { author = it }, Modifier.fillMaxWidth(), label = tr("作者（可不填）"), singleLine = true)
                TextField(desc, { desc = it }, Modifier.fillMaxWidth(), label = tr("说明（可不填）"))
            }
        }
        item {
            Row(Modifier.padding(PagePad), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(text = tr("添加音频"), onClick = { add.launch("audio/*") })
                // Building needs a non-blank group and at least one item, while author and
                // description may stay empty. toList() gives vm a snapshot, so later edits on this
                // page don't alter it.
                TextButton(text = tr("打包"), enabled = group.isNotBlank() && items.isNotEmpty(), colors = ButtonDefaults.textButtonColorsPrimary(),
                    onClick = { vm.buildPack(group, author, desc, items.toList()) })
            }
        }
        item(content = addAudioHint)
        // The sounds status message appears only while it is non-empty.
        if (st.soundsMsg.isNotEmpty()) item { Text(st.soundsMsg, fontSize = 13.sp, color = summary, modifier = Modifier.padding(PagePad)) }
        // Rows are indexed, not keyed, so edits and removals address entries by their current
        // position.
        itemsIndexed(items) { i, it ->
            Row(Modifier.fillMaxWidth().padding(PagePad), verticalAlignment = Alignment.CenterVertically) {
                // Replacing the element at i with a copy is what notifies the state list and
                // redraws the row. The label shows the file's extension.
                TextField(it.name, { n -> items[i] = it.copy(name = n) }, Modifier.weight(1f), label = tr("条目名（.{0}）", it.ext), singleLine = true)
                // removeAt shifts every later entry down one index, and the unkeyed rows recompose
                // in their new positions.
                IconButton(onClick = { items.removeAt(i) }, content = removeIcon)
            }
        }
    }
}
