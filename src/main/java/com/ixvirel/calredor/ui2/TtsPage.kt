/*
 * Builds the text-to-speech screen as one scrolling column that is drawn only from the UiState
 * snapshot passed in, while every user action goes to MainViewModel and comes back as a new state.
 * On first composition it refreshes the model list and the voice library, and it fetches
 * repository info only when the TTS download size is still zero and a repository URL is set. One
 * page-local ClipPlayer is shared by the result preview and every library row, keyed by a string
 * source id, so the buttons can ask which clip is playing. The player is stopped when the page
 * leaves composition, before any clip is sent to the mic, and before the models are deleted. The
 * only state the page holds itself is the delete-confirmation flag.
 */
package com.ixvirel.calredor.ui2

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.RefFeatureStore
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.sendFileToMic
import com.ixvirel.calredor.tr
import kotlin.math.roundToInt
import kotlin.text.isBlank
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.Slider
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Close
import top.yukonga.miuix.kmp.icon.extended.Pause
import top.yukonga.miuix.kmp.icon.extended.Play
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Horizontal inset applied to every card on this page so they all line up.
 */
val Pad2 = PaddingValues(horizontal = 12.dp)
/**
 * Composable getter because it reads the theme's color scheme, so it can only be read during
 * composition and follows theme changes on each access.
 */
val Dim @Composable get() = MiuixTheme.colorScheme.onSurfaceVariantSummary


/**
 * Titled slider row with the formatted current value on the right and an optional hint line
 * underneath. It stores nothing: it shows v and reports every drag through onChange, so the caller
 * must feed the new value back through v or the thumb returns to the old value. With steps counted
 * as stops between the two ends, as in Compose sliders, the call sites below all land on 0.05
 * increments, e.g. 0.5..2.0 with 29 steps gives 31 positions 0.05 apart.
 */
@Composable
fun LabeledSlider(
    title: String,
    value: String,
    hint: String?,
    v: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    enabled: Boolean = true,
    onValueClick: (() -> Unit)? = null,
    onChange: (Float) -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), fontSize = 15.sp)
            // The value text is clickable only when a handler was given and the row is enabled, so
            // a disabled slider never fires onValueClick.
            Text(
                value,
                modifier = if (onValueClick != null && enabled)
                    Modifier.clickable { onValueClick() } else Modifier,
                fontSize = 13.sp,
                color = MiuixTheme.colorScheme.primary,
            )
        }
        if (hint != null) {
            Text(hint, fontSize = 12.sp, color = Dim)
        }
        Spacer(modifier = Modifier.height(6.dp))
        // coerceIn keeps a stored value outside the range from reaching the slider; the stored
        // value itself only changes once the user drags.
        Slider(
            value = v.coerceIn(range),
            onValueChange = onChange,
            valueRange = range,
            steps = steps,
            enabled = enabled,
        )
    }
}

/**
 * Everything is read from st, so lambdas created during a composition see the state of that
 * composition.
 */
@Composable
fun TtsPage(vm: MainViewModel, st: UiState) {
    val context = LocalContext.current
    // remember keeps one player across recompositions, and DisposableEffect(Unit) stops it once
    // when the page leaves composition, so playback does not continue after the screen is gone.
    val player = remember { ClipPlayer() }
    DisposableEffect(Unit) {
        onDispose { player.stop() }
    }
    // Keyed on Unit, so this runs once each time the page enters composition, not on every state
    // change. The repository check uses st as it was at that moment: a TTS size of 0 leads to one
    // refreshRepo call, but only if a repository URL is set.
    LaunchedEffect(Unit) {
        vm.refreshTtsModels()
        vm.refreshLibrary()
        if (st.repoTtsSize == 0L && st.repoUrl.isNotBlank()) vm.refreshRepo()
    }
    // The picker returns a list of URIs, which is empty on cancel, and the whole list goes to
    // importTtsFiles.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> vm.importTtsFiles(uris) }
    // Drives the delete-confirmation dialog. It is plain remember, so it resets when the page
    // leaves composition.
    var deltss by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(bottom = 24.dp),
    ) {
        // Models card — hidden once everything's installed.
        val dlHere = st.dlId == "tts"
        // The model card stays while models are not ready, and also while the "tts" download is
        // running, so the progress bar remains visible even if ttsReady turns true before the
        // download ends.
        if (!st.ttsReady || dlHere) {
            SmallTitle(tr("模型"))
            Card(modifier = Modifier.fillMaxWidth().padding(Pad2)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        tr("合成模型未就绪"),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Missing files plus emotions that still lack reference audio, e.g. 2 missing
                    // files and 4 emotions with 3 ready gives 3.
                    val missing = st.ttsMissing.size +
                        (RefFeatureStore.EMOTIONS.size - st.ttsRefsReady.size)
                    Text(
                        tr(
                            "还缺 {0} 个文件。从模型仓库一键下载（只下缺的），" +
                                "或导入模型 zip / 文件。",
                            missing,
                        ),
                        fontSize = 13.sp,
                        color = Dim,
                    )

                    if (dlHere) {
                        Spacer(modifier = Modifier.height(10.dp))
                        // dlProgress is a 0..1 fraction; the text scales it by 100 with no
                        // decimals, so 0.427 shows as "43%".
                        LinearProgressIndicator(progress = st.dlProgress)
                        Text(
                            String.format("%.0f%%  %s", st.dlProgress * 100f, st.dlName),
                            fontSize = 12.sp, color = Dim,
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label checks in order: this download running, repository size known,
                        // repository loading, and otherwise the plain label. The size is shown in
                        // MiB, so 157286400 bytes reads as 150 MB. The button is enabled when no
                        // download of any id is running and the repository is not loading, so it
                        // can be pressed while the size is still unknown.
                        TextButton(
                            text = when {
                                dlHere -> tr("下载中…")
                                st.repoTtsSize > 0 -> String.format(
                                    tr("从仓库下载（%.0f MB）"),
                                    st.repoTtsSize.toFloat() / (1024f * 1024f),
                                )
                                st.repoLoading -> tr("读取仓库…")
                                else -> tr("从仓库下载")
                            },
                            onClick = { vm.downloadTts() },
                            enabled = st.dlId == null && !st.repoLoading,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.textButtonColorsPrimary(),
                        )
                        TextButton(
                            text = if (st.importing) tr("导入 {0}…", st.importDone)
                            else tr("从手机导入"),
                            onClick = { importLauncher.launch(arrayOf("*/*")) },
                            enabled = !st.importing && st.dlId == null,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            // Only shown while the model download runs, placed under the model card.
            if (dlHere) {
                BeaconSlotCard(
                    "model_download",
                    st.liveOn,
                    Modifier.fillMaxWidth().padding(Pad2).padding(top = 12.dp),
                )
            }
        }

        // -------- Text + synthesize --------
        SmallTitle(tr("要读的文字"))
        Card(modifier = Modifier.fillMaxWidth().padding(Pad2)) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                // Controlled field: each edit goes to setTtsText, and the field shows whatever
                // text comes back in the next state.
                androidx.compose.foundation.text.BasicTextField(
                    value = st.ttsText,
                    onValueChange = { vm.setTtsText(it) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = MiuixTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                    ),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(
                        MiuixTheme.colorScheme.primary,
                    ),
                    minLines = 4,
                    maxLines = 10,
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder is drawn in the same Box behind the inner field only
                            // while the text is empty. inner() must always be called, or the field
                            // has nothing to edit.
                            if (st.ttsText.isEmpty()) {
                                Text(tr("在这里输入要读的文字…"), color = Dim, fontSize = 16.sp)
                            }
                            inner()
                        }
                    },
                )
                // Counts every non-whitespace character, so "你好 世界" counts 4; Latin letters and
                // digits are counted too.
                val n = st.ttsText.count { !it.isWhitespace() }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        tr("仅支持中文，英文和数字会被忽略"),
                        fontSize = 12.sp, color = Dim,
                        modifier = Modifier.weight(1f),
                    )
                    // The clear link appears only when there is text and sets the text to the
                    // empty string.
                    if (st.ttsText.isNotEmpty()) {
                        Text(
                            tr("清空"),
                            fontSize = 12.sp,
                            color = MiuixTheme.colorScheme.primary,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { vm.setTtsText("") }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                    Text(tr("{0} 字", n), fontSize = 12.sp, color = Dim, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }

        SmallTitle(tr("语气"))
        Card(modifier = Modifier.fillMaxWidth().padding(Pad2)) {
            Column(modifier = Modifier.padding(vertical = 12.dp)) {
                // Segmented control drawn as a Row; each emotion gets an equal share of the width
                // through weight(1f).
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MiuixTheme.colorScheme.secondaryContainer)
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    val primary = MiuixTheme.colorScheme.primary
                    // ready means the emotion has reference audio; selected means it is the
                    // current emotion.
                    RefFeatureStore.EMOTIONS.forEach { e ->
                        val ready = e in st.ttsRefsReady
                        val selected = e == st.ttsEmotion
                        // The animation state is tied to its position in the loop, so it stays
                        // with its emotion as long as EMOTIONS keeps the same order between
                        // compositions.
                        val bg by androidx.compose.animation.animateColorAsState(
                            if (selected) primary else Color.Transparent, label = "emo",
                        )
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier
                                .weight(1f)
                                .height(38.dp)
                                .clip(RoundedCornerShape(11.dp))
                                .background(bg)
                                .clickable(enabled = ready && !selected) {
                                    // Clicks are enabled only for a ready emotion that is not
                                    // already selected, so setTtsEmotion only gets ready values
                                    // that differ from the current one.
                                    vm.setTtsEmotion(e)
                                },
                        ) {
                            // Falls back to the raw emotion key when LABELS has no entry for it.
                            Text(
                                text = RefFeatureStore.LABELS[e]?.let(::tr) ?: e,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                color = when {
                                    // Color precedence: selected over ready, and otherwise the dim
                                    // color at half alpha.
                                    selected -> MiuixTheme.colorScheme.onPrimary
                                    ready -> MiuixTheme.colorScheme.onSecondaryContainer
                                    else -> Dim.copy(alpha = 0.5f)
                                },
                                maxLines = 1,
                            )
                        }
                    }
                }
                // Shown while at least one emotion still lacks reference audio.
                if (RefFeatureStore.EMOTIONS.any { it !in st.ttsRefsReady }) {
                    Text(
                        tr("灰色的语气缺参考音频，下载或导入 TTS 模型后可用"),
                        fontSize = 11.sp,
                        color = Dim,
                        modifier = Modifier.padding(horizontal = 16.dp).padding(top = 6.dp),
                    )
                }
                Text(
                    tr("每种语气配了一段参考原声，合成时模仿它的起伏和节奏；音色不变。"),
                    fontSize = 12.sp,
                    color = Dim,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // Speed runs from 0.5 to 2.0 in 0.05 steps and is labelled with two decimals, e.g.
                // "1.25x".
                LabeledSlider(
                    title = tr("语速"),
                    v = st.ttsSpeed,
                    value = String.format("%.2fx", st.ttsSpeed),
                    hint = null,
                    range = 0.5f..2.0f,
                    steps = 29,
                    onChange = { vm.setTtsSpeed(it) },
                )
            }
        }
        SmallTitle(tr("高级参数"))
        Card(modifier = Modifier.fillMaxWidth().padding(Pad2)) {
            SwitchPreference(
                checked = st.ttsAdvanced,
                onCheckedChange = { vm.setTtsAdvanced(it) },
                title = tr("显示高级参数"),
                summary = tr("不熟的话保持默认，默认值最稳"),
            )
            // The advanced sliders are composed only while the switch is on. Hiding them leaves
            // the stored values in st unchanged.
            if (st.ttsAdvanced) {
                LabeledSlider(
                    title = tr("采样温度"),
                    v = st.ttsTemperature,
                    value = String.format("%.2f", st.ttsTemperature),
                    hint = tr("越低越稳但平，越高起伏越大也越易跑调"),
                    range = 0.1f..2.0f,
                    steps = 37,
                    onChange = { vm.setTtsTemperature(it) },
                )
                // The slider works in Float. With 48 steps over 1..50 every stop is a whole
                // number, so roundToInt only absorbs float error, e.g. 12.9999 becomes 13.
                LabeledSlider(
                    title = "Top-K",
                    v = st.ttsTopK.toFloat(),
                    value = st.ttsTopK.toString(),
                    hint = tr("每步只从概率最高的 K 个里挑"),
                    range = 1f..50f,
                    steps = 48,
                    onChange = { vm.setTtsTopK(it.roundToInt()) },
                )
                LabeledSlider(
                    title = "Top-P",
                    v = st.ttsTopP,
                    value = String.format("%.2f", st.ttsTopP),
                    hint = tr("和 Top-K 一起控制随机程度"),
                    range = 0.1f..1.0f,
                    steps = 17,
                    onChange = { vm.setTtsTopP(it) },
                )
                LabeledSlider(
                    title = tr("重复惩罚"),
                    v = st.ttsRepetition,
                    value = String.format("%.2f", st.ttsRepetition),
                    hint = tr("越大越不容易拖音、重复吐字"),
                    range = 1.0f..2.0f,
                    steps = 19,
                    onChange = { vm.setTtsRepetition(it) },
                )
            }
        }
        // Sits outside the advanced card, so the reset link is shown whether or not the advanced
        // sliders are visible.
        Text(
            tr("恢复默认参数"),
            fontSize = 14.sp,
            color = MiuixTheme.colorScheme.primary,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { vm.resetTtsParams() }
                .padding(horizontal = 4.dp, vertical = 6.dp),
        )

        Spacer(modifier = Modifier.height(16.dp))
        Card(modifier = Modifier.fillMaxWidth().padding(Pad2)) {
            Column(modifier = Modifier.padding(16.dp)) {
                val busy = st.ttsBusy
                // The label precedence matches the enabled condition: busy, then models not ready,
                // then blank text. isBlank means text made only of whitespace also counts as no
                // text.
                TextButton(
                    text = when {
                        busy -> tr("合成中…")
                        !st.ttsReady -> tr("合成模型未就绪")
                        st.ttsText.isBlank() -> tr("请先输入文字")
                        else -> tr("开始合成")
                    },
                    onClick = { vm.synthesizeTts() },
                    enabled = !busy && st.ttsReady && st.ttsText.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColorsPrimary(),
                )
                if (busy) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // The status line shows the stage and the rounded percentage, so a progress of
                    // 0.666 shows as "67%".
                    LinearProgressIndicator(progress = st.ttsProgress)
                    Text(
                        "${st.ttsStage}  ${(st.ttsProgress * 100f).roundToInt()}%",
                        fontSize = 12.sp, color = Dim,
                    )
                } else {
                    Text(
                        tr("全在手机上算，一句要几十秒。"),
                        fontSize = 12.sp, color = Dim,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }

        // The result section exists only while a result file is set, and f is that file. The
        // header takes its emotion label from the current st.ttsEmotion rather than from the
        // result, so changing the emotion afterwards changes this text.
        st.ttsResultFile?.let { f ->
            SmallTitle(tr("合成结果"))
            Card(modifier = Modifier.fillMaxWidth().padding(Pad2)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Elapsed milliseconds become seconds with one decimal, so 23456 ms shows as
                    // "23.5".
                    Text(
                        text = String.format(
                            tr("%s · %.2f 秒 · 用时 %.1f 秒"),
                            RefFeatureStore.LABELS[st.ttsEmotion]?.let(::tr) ?: st.ttsEmotion,
                            st.ttsResultSeconds,
                            st.ttsElapsedMs / 1000.0,
                        ),
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        tr("已加入常用语音"),
                        fontSize = 12.sp, color = Dim,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // "res" is the result clip's id in the shared player; toggle starts or
                        // stops that clip, and the label reads the player's state during
                        // composition.
                        TextButton(
                            text = if (player.isPlaying("res")) tr("停止") else tr("试听"),
                            onClick = { player.toggle(context, "res", f) },
                            modifier = Modifier.weight(1f),
                        )
                        // The preview is stopped before sending, then the file goes to the mic
                        // with the current input text as its text.
                        TextButton(
                            text = tr("送麦"),
                            onClick = {
                                player.stop()
                                vm.sendFileToMic(f, st.ttsText)
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.textButtonColorsPrimary(),
                        )
                    }
                }
            }
            if (st.ttsResultFile != null) {
                BeaconSlotCard(
                    "file_result",
                    st.liveOn,
                    Modifier.fillMaxWidth().padding(Pad2).padding(top = 12.dp),
                )
            }
        }

        // -------- Library --------
        SmallTitle(tr("常用语音  {0}/{1}", st.library.size, 10))
        Card(modifier = Modifier.fillMaxWidth().padding(Pad2)) {
            if (st.library.isEmpty()) {
                Text(
                    tr("合成一条就会出现在这里。用得多的一直留着，少用的自动清掉。"),
                    fontSize = 13.sp, color = Dim,
                    modifier = Modifier.padding(16.dp),
                )
            }
            // The source id is "lib:" plus the file name, which keeps library clips apart from
            // "res". Two entries with the same file name would share one id.
            st.library.forEach { entry ->
                val srcId = "lib:${entry.file.name}"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(entry.preview, fontSize = 14.sp, maxLines = 2)
                        Text(
                            String.format(
                                tr("%s · %.1f 秒 · 用过 %d 次"),
                                RefFeatureStore.LABELS[entry.emotion]?.let(::tr) ?: entry.emotion,
                                entry.seconds,
                                entry.count,
                            ),
                            fontSize = 11.sp, color = Dim,
                        )
                    }
                    // wasPlaying is read before toggle flips it, so library use is recorded only
                    // when playback starts, not when it stops.
                    IconButton(
                        onClick = {
                            val wasPlaying = player.isPlaying(srcId)
                            player.toggle(context, srcId, entry.file)
                            if (!wasPlaying) vm.touchLibrary(entry)
                        },
                        content = {
                            Icon(
                                imageVector = if (player.isPlaying(srcId)) MiuixIcons.Pause else MiuixIcons.Play,
                                contentDescription = tr("试听"),
                            )
                        },
                    )
                    // Stops any preview, records the use, then sends the entry's file with its
                    // preview text.
                    TextButton(
                        text = tr("送麦"),
                        onClick = {
                            player.stop()
                            vm.touchLibrary(entry)
                            vm.sendFileToMic(entry.file, entry.preview)
                        },
                        colors = ButtonDefaults.textButtonColorsPrimary(),
                    )
                    // Deletes the entry straight away, with no confirmation, unlike model
                    // deletion.
                    IconButton(
                        onClick = { vm.deleteLibrary(entry) },
                        content = {
                            Icon(
                                imageVector = MiuixIcons.Close,
                                contentDescription = tr("删除"),
                            )
                        },
                    )
                }
            }
        }

        // Model storage — hidden while downloading
        val modelBytes = remember(st.ttsModelItems, st.ttsReady) { vm.ttsModelBytes() }
        // modelBytes is remembered with the model items and the ready flag as keys, so
        // ttsModelBytes() runs again only when one of them changes. The section shows only when
        // the models take space and no model download is running; 52428800 bytes shows as "50".
        if (modelBytes > 0 && !dlHere) {
            SmallTitle(tr("模型管理"))
            Card(modifier = Modifier.fillMaxWidth().padding(Pad2)) {
                ArrowPreference(
                    title = tr("删除合成模型"),
                    summary = tr("约 {0} MB，常用语音保留", String.format("%.0f", modelBytes / (1024.0 * 1024.0))),
                    onClick = { deltss = true },
                )
            }
        }
    }
    // The dialog is composed only while the flag is set, which is why show is always true.
    // Dismissing or cancelling just clears the flag.
    if (deltss) {
        WindowDialog(
            show = true,
            title = tr("删除合成模型"),
            summary = tr("删除后文字转语音不可用，需要时可重新从仓库下载或导入。"),
            onDismissRequest = { deltss = false },
            content = {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        text = tr("取消"),
                        onClick = { deltss = false },
                        modifier = Modifier.weight(1f),
                    )
                    // The player is stopped first, then the models are deleted, then the dialog
                    // closes.
                    TextButton(
                        text = tr("删除"),
                        onClick = {
                            player.stop()
                            vm.deleteTtsModels()
                            deltss = false
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.textButtonColorsPrimary(),
                    )
                }
            },
        )
    }
}
