/*
 * Builds the voice tab's list sections as LazyListScope extensions that VoicePage calls in
 * sequence: local voice choice, live voice change, timbre, pitch, volume, file and clip
 * conversion, and the effect chain editor. Each section reads the current UiState for labels and
 * button enablement and sends actions to MainViewModel. Per-row dialog flags live in remember
 * inside each item. Actions that need a file picker or microphone permission arrive as lambdas
 * from the caller, so these sections never launch them themselves.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.AiPostFx
import com.ixvirel.calredor.GAIN_MAX
import com.ixvirel.calredor.GAIN_MIN
import com.ixvirel.calredor.LatencyAdvisor
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.inject.MicInjector
import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

/** 本地音色：点「选用」换当前音色。 */
internal fun LazyListScope.localVoices(vm: MainViewModel, st: UiState) {
    // Keys are "local:" plus the voice name. The current voice shows a label and has no select
    // button.
    items(st.voices, key = { "local:$it" }) { v ->
        ItemRow(v, if (v == st.voice) tr("当前音色") else "") {
            if (v != st.voice) TextButton(text = tr("选用"), onClick = { vm.setVoice(v) })
        }
    }
}

/**
 * 音色页的变声各节：当前音色（检索索引、测速）、音调与音量、文件变声（更多）、录播（其他）。
 * 选文件、要麦克风权限的入口由音色页传进来（[pickAudio]、[pickIndex]、[record]）。
 */
internal fun LazyListScope.voiceSections(vm: MainViewModel, st: UiState, pickAudio: () -> Unit, pickIndex: () -> Unit, record: () -> Unit) {
    item(content = timbreTitle)
    item {
        // With no voice, the title reads as such, and both buttons are disabled.
        ItemRow(st.voice ?: tr("没有音色"), tr("检索索引与测速都按当前音色")) {
            TextButton(text = tr("导入索引"), onClick = pickIndex, enabled = st.voice != null)
            // The same calibrate call serves for start and stop. The label follows st.calibrating.
            TextButton(text = if (st.calibrating) tr("停止测速") else tr("测速"), onClick = { vm.calibrate() }, enabled = st.voice != null)
        }
        if (st.calReport.isNotEmpty()) Text(st.calReport, fontSize = 12.sp, color = summary, modifier = Modifier.padding(PagePad))
    }
    item(content = volumeTitle)
    item {
        // 0 means closed, 1 the pitch dialog, 2 the volume dialog. A single int keeps at most one
        // of the two open.
        var edit by remember { mutableIntStateOf(0) }
        ItemRow(tr("音调"), tr("{0} 半音", fmtSigned(st.pitchSemis))) { TextButton(text = tr("调整音调"), onClick = { edit = 1 }) }
        ItemRow(tr("音量"), tr("输入增益 {0} dB", fmtSigned(st.gainDb))) { TextButton(text = tr("调整音量"), onClick = { edit = 2 }) }
        // Pitch is edited from -24 to 24 semitones in steps of 1. The volume dialog's range comes
        // from GAIN_MIN and GAIN_MAX.
        if (edit == 1) NumberInputDialog(tr("音调"), tr("半音"), st.pitchSemis, -24f, 24f, 1f, { edit = 0 }, vm::setPitch)
        if (edit == 2) NumberInputDialog(tr("音量"), "dB", st.gainDb, GAIN_MIN, GAIN_MAX, 1f, { edit = 0 }, vm::setGain)
    }
    item(content = moreTitle)
    item {
        ItemRow(tr("文件变声"), if (st.converting) tr("正在转换 {0}", st.convertName) else tr("选一个音频文件，用句级模型整段转换")) {
            if (st.converting) TextButton(text = tr("取消转换"), onClick = vm::cancelConvert)
            else TextButton(text = tr("选择音频"), onClick = pickAudio)
        }
        // Progress bar while converting. The row above swaps the pick button for cancel at the
        // same time.
        if (st.converting) LinearProgressIndicator(progress = st.convertFrac)
        val res = st.lastResultName
        // The result row shows only when a result exists and no conversion is running, so a new
        // conversion hides the previous result until it ends.
        if (res != null && !st.converting) ItemRow(tr("转换结果"), tr("{0}（{1} 秒）", res, "%.1f".format(st.lastResultDuration))) {
            TextButton(text = if (vm.player.isPlaying("result")) tr("停止") else tr("播放"), onClick = vm::playResult)
            // The exportResult flag selects the format: false gives WAV, true gives m4a.
            TextButton(text = tr("导出 WAV"), onClick = { vm.exportResult(false) })
            TextButton(text = tr("导出 m4a"), onClick = { vm.exportResult(true) })
        }
    }
    item(content = otherTitle)
    item {
        // While converting, the subtitle shows st.hint instead of fixed text. Recording takes
        // precedence over converting.
        ItemRow(tr("录播"), when {
            st.clipRecording -> tr("录音中…")
            st.clipConverting -> st.hint
            else -> tr("录一段，再用 AI 变声或效果变声")
        }) {
            if (st.clipRecording) TextButton(text = tr("停止录音"), onClick = vm::stopClip)
            else TextButton(text = tr("录一段"), onClick = record, enabled = !st.clipConverting)
            // The conversion buttons appear once a raw clip exists and recording has stopped.
            // Argument 0 selects AI conversion and 1 effect conversion.
            if (st.clipRaw != null && !st.clipRecording) {
                TextButton(text = tr("AI 变声"), onClick = { vm.convertClip(0) }, enabled = !st.clipConverting)
                TextButton(text = tr("效果变声"), onClick = { vm.convertClip(1) }, enabled = !st.clipConverting)
            }
        }
        // The clip conversion uses st.prog, not the file conversion's convertFrac.
        if (st.clipConverting) LinearProgressIndicator(progress = st.prog)
        val clip = st.clipFile
        if (clip != null && !st.clipConverting) ItemRow(tr("录播结果"), tr("{0}（{1} 秒）", clip.name, "%.1f".format(st.clipSec))) {
            TextButton(text = if (vm.player.isPlaying("clip")) tr("停止") else tr("▶ 播放"), onClick = vm::playClip)
        }
    }
}

/** 实时变声：开关、模式、延迟行（点按打开延迟自检，不显示数字时长按看数字）。[live] 由音色页传入（先要麦克风权限） */
@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.liveSection(vm: MainViewModel, st: UiState, live: () -> Unit) {
    item {
        // When live, the subtitle shows the active mode's label instead of the explanation.
        val sub = if (st.liveOn) vm.liveLabel(st.liveMode) else tr("开始后，正在录音的应用收到的就是变声后的声音")
        ItemRow(if (st.liveOn) tr("实时变声中") else tr("实时变声"), sub) {
            TextButton(text = when {
                st.liveStarting -> tr("启动中…")
                st.liveOn -> tr("停止变声")
                else -> tr("开始变声")
            }, onClick = live, enabled = !st.liveStarting, colors = ButtonDefaults.textButtonColorsPrimary())
        }
        if (st.liveOn) {
            // A negative liveRtf means no rate is known yet. The number text then omits it, and an
            // rtf of 0.834 shows as "0.83".
            val num = if (st.liveRtf >= 0f) tr("延迟约 {0} ms · 实时率 {1}", st.liveLatMs, "%.2f".format(st.liveRtf))
                      else tr("延迟约 {0} ms", st.liveLatMs)
            // The word is "fluent" whenever rtf is negative. Otherwise LatencyAdvisor judges it
            // together with recent drop counts taken at the current wall-clock time.
            val word = if (st.liveRtf < 0f || LatencyAdvisor.fluent(st.liveRtf, MicInjector.latStats.recentDrops(System.currentTimeMillis())))
                tr("流畅") else tr("偏慢")
            // A tap opens the latency help. A long press toasts the number, but only while the
            // word is what's displayed.
            Text(tr("{0}（点按做延迟自检）", if (st.showLatNum) num else word), fontSize = 13.sp, color = summary,
                modifier = Modifier.padding(PagePad).combinedClickable(onClick = { LatencyHelpUi.open() },
                    onLongClick = { if (!st.showLatNum) vm.toast(num) }))
        }
    }
    item {
        ItemRow(tr("模式"), tr("变声中换模式，下次开始时生效")) {
            // Modes 0 to 2, with the selected mode highlighted.
            for (m in 0..2) TextButton(text = vm.liveLabel(m), onClick = { vm.setLiveMode(m) },
                colors = if (st.liveMode == m) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
        }
    }
}

/** 效果链的槽位：名称、单位、范围、步长（顺序同 FxChain） */
private val FX_SLOTS = listOf(
    Fx("噪声门", "dB", -80f, 0f, 1f), Fx("低切", "Hz", 0f, 500f, 10f), Fx("低频", "dB", -12f, 12f, 1f),
    Fx("中频", "dB", -12f, 12f, 1f), Fx("高频", "dB", -12f, 12f, 1f), Fx("压缩阈值", "dB", -60f, 0f, 1f),
    Fx("压缩比", "", 1f, 20f, 0.5f), Fx("失真", "", 0f, 1f, 0.1f), Fx("机器人声", "Hz", 0f, 200f, 5f),
    Fx("合唱", "", 0f, 1f, 0.1f), Fx("回声延迟", "ms", 10f, 1000f, 10f), Fx("回声反馈", "", 0f, 0.9f, 0.1f),
    Fx("回声混合", "", 0f, 1f, 0.1f), Fx("输出增益", "dB", -24f, 24f, 1f), Fx("混响", "", 0f, 1f, 0.1f),
    Fx("房间大小", "", 0f, 1f, 0.1f), Fx("限幅", "dB", -24f, 0f, 1f),
)

/**
 * One slot's label, unit and dialog range. FX_SLOTS index i maps to chain[i] and to vm.setFx(i,
 * …), so reordering the list changes which value each row edits.
 */
private class Fx(val name: String, val unit: String, val min: Float, val max: Float, val step: Float)

/** 效果：AI 后期效果（无 / 普通音色 / 声卡）、当前模式那条效果链的各槽位、清除切换记录 */
internal fun LazyListScope.effectSection(vm: MainViewModel, st: UiState) {
    item { SmallTitle(tr("效果")) }
    item {
        // The AI post-effect label is translated twice: once from the logLabel key, then inside
        // the sentence.
        ItemRow(tr("AI 后期效果"), tr("AI 变声输出再过一遍效果链：{0}", tr(AiPostFx.logLabel(st.aiPostFx)))) {
            TextButton(text = tr("切换后期效果"), onClick = vm::cycleAiPostFx)
        }
    }
    // card is true when vm reports the card chain as the one being edited. The note shows only if
    // the card is also the active post effect.
    val card = vm.fxEdited(st) == AiPostFx.CARD
    if (card && st.aiPostFx == AiPostFx.CARD) item(content = effectNote)
    // The rows show fxCard or fx depending on card.
    val chain = if (card) st.fxCard else st.fx
    itemsIndexed(FX_SLOTS) { i, fx ->
        var edit by remember { mutableStateOf(false) }
        // A leading "+" from fmtSigned is dropped. trim() removes the trailing space on unitless
        // slots, so a ratio shows as the bare number.
        ItemRow(tr(fx.name), "${fmtSigned(chain[i]).removePrefix("+")} ${fx.unit}".trim()) {
            TextButton(text = tr("调整{0}", tr(fx.name)), onClick = { edit = true })
        }
        // Each slot has its own dialog flag. The new value is written through setFx with the
        // slot's index.
        if (edit) NumberInputDialog(tr(fx.name), fx.unit, chain[i], fx.min, fx.max, fx.step, { edit = false }) { vm.setFx(i, it) }
    }
    item {
        ItemRow(tr("切换记录"), tr("AI 变声自动换档时记下的选择")) {
            // Clears the records the AI conversion keeps when it switches automatically.
            TextButton(text = tr("清除切换记录"), onClick = vm::clearSwitchRecords)
        }
    }
}
