package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.GAIN_MAX
import com.ixvirel.calredor.GAIN_MIN
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

/** 本地音色：点「选用」换当前音色。 */
internal fun LazyListScope.localVoices(vm: MainViewModel, st: UiState) {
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
        ItemRow(st.voice ?: tr("没有音色"), tr("检索索引与测速都按当前音色")) {
            TextButton(text = tr("导入索引"), onClick = pickIndex, enabled = st.voice != null)
            TextButton(text = if (st.calibrating) tr("停止测速") else tr("测速"), onClick = { vm.calibrate() }, enabled = st.voice != null)
        }
        if (st.calReport.isNotEmpty()) Text(st.calReport, fontSize = 12.sp, color = summary, modifier = Modifier.padding(PagePad))
    }
    item(content = volumeTitle)
    item {
        var edit by remember { mutableIntStateOf(0) }
        ItemRow(tr("音调"), tr("{0} 半音", fmtSigned(st.pitchSemis))) { TextButton(text = tr("调整音调"), onClick = { edit = 1 }) }
        ItemRow(tr("音量"), tr("输入增益 {0} dB", fmtSigned(st.gainDb))) { TextButton(text = tr("调整音量"), onClick = { edit = 2 }) }
        if (edit == 1) NumberInputDialog(tr("音调"), tr("半音"), st.pitchSemis, -24f, 24f, 1f, { edit = 0 }, vm::setPitch)
        if (edit == 2) NumberInputDialog(tr("音量"), "dB", st.gainDb, GAIN_MIN, GAIN_MAX, 1f, { edit = 0 }, vm::setGain)
    }
    item(content = moreTitle)
    item {
        ItemRow(tr("文件变声"), if (st.converting) tr("正在转换 {0}", st.convertName) else tr("选一个音频文件，用句级模型整段转换")) {
            if (st.converting) TextButton(text = tr("取消转换"), onClick = vm::cancelConvert)
            else TextButton(text = tr("选择音频"), onClick = pickAudio)
        }
        if (st.converting) LinearProgressIndicator(progress = st.convertFrac)
        val res = st.lastResultName
        if (res != null && !st.converting) ItemRow(tr("转换结果"), tr("{0}（{1} 秒）", res, "%.1f".format(st.lastResultDuration))) {
            TextButton(text = if (vm.player.isPlaying("result")) tr("停止") else tr("播放"), onClick = vm::playResult)
            TextButton(text = tr("导出 WAV"), onClick = { vm.exportResult(false) })
            TextButton(text = tr("导出 m4a"), onClick = { vm.exportResult(true) })
        }
    }
    item(content = otherTitle)
    item {
        ItemRow(tr("录播"), when {
            st.clipRecording -> tr("录音中…")
            st.clipConverting -> st.hint
            else -> tr("录一段，再用 AI 变声或效果变声")
        }) {
            if (st.clipRecording) TextButton(text = tr("停止录音"), onClick = vm::stopClip)
            else TextButton(text = tr("录一段"), onClick = record, enabled = !st.clipConverting)
            if (st.clipRaw != null && !st.clipRecording) {
                TextButton(text = tr("AI 变声"), onClick = { vm.convertClip(0) }, enabled = !st.clipConverting)
                TextButton(text = tr("效果变声"), onClick = { vm.convertClip(1) }, enabled = !st.clipConverting)
            }
        }
        if (st.clipConverting) LinearProgressIndicator(progress = st.prog)
        val clip = st.clipFile
        if (clip != null && !st.clipConverting) ItemRow(tr("录播结果"), tr("{0}（{1} 秒）", clip.name, "%.1f".format(st.clipSec))) {
            TextButton(text = if (vm.player.isPlaying("clip")) tr("停止") else tr("▶ 播放"), onClick = vm::playClip)
        }
    }
}
