/*
 * Shows a dialog that explains AI voice-change latency and runs an on-device check, then shows the
 * verdict, one row per finding and a numbered list of tips, some with action buttons. The dialog
 * is visible only while LatencyHelpUi.show is true. checkLatency runs on Dispatchers.IO, and its
 * snapshot and report pair feeds the text builders conclusion, verdictText and tipText. Three
 * pieces of remembered state work together: tick restarts the check, result holds its output, and
 * explained switches to a second page. Every close path goes through closeDialog, which resets
 * that state and fires LatencyHelpUi.onClosed once.
 */
package com.ixvirel.calredor.ui2

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.L
import com.ixvirel.calredor.LatFinding
import com.ixvirel.calredor.LatItem
import com.ixvirel.calredor.LatLevel
import com.ixvirel.calredor.LatOutput
import com.ixvirel.calredor.LatReason
import com.ixvirel.calredor.LatTip
import com.ixvirel.calredor.LatVerdict
import com.ixvirel.calredor.LatencyReport
import com.ixvirel.calredor.LatencySnapshot
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.UiState
import com.ixvirel.calredor.inject.MicInjector
import com.ixvirel.calredor.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Values 1 to 3 get their own labels, and 0 or any other value falls to the auto label. The same
 * text appears in the runtime line and on the faster-tier button.
 */
private fun tierLabel(t: Int): String = when (t) { 1 -> tr("标准 0.3s"); 2 -> tr("省电 0.5s"); 3 -> tr("高级 0.25s"); else -> tr("自动") }

@Composable
private fun levelText(level: LatLevel): Pair<String, Color> = when (level) {
    LatLevel.OK -> tr("正常") to Color(0xFF2E9E5B)
    LatLevel.WARN -> tr("注意") to Color(0xFFD08A00)
    LatLevel.BAD -> tr("影响大") to Color(0xFFE5484D)
    LatLevel.NA -> tr("读不到") to MiuixTheme.colorScheme.onSurfaceVariantSummary
}

private fun itemName(i: LatItem): String = when (i) {
    LatItem.CHIP -> tr("芯片")
    LatItem.THERMAL -> tr("温度")
    LatItem.POWER -> tr("电量与省电")
    LatItem.MEMORY -> tr("内存")
    LatItem.CPU -> tr("CPU")
    LatItem.RUNTIME -> tr("运行状态")
    LatItem.OUTPUT -> tr("输出设备")
    LatItem.BACKGROUND -> tr("前后台对比")
}

/**
 * Statuses 0 to 4 have their own names, and anything above 4 falls to the last label. Negative
 * values never reach here because the caller filters them out first.
 */
private fun thermalName(t: Int): String = when (t) {
    0 -> tr("无"); 1 -> tr("轻微"); 2 -> tr("中等"); 3 -> tr("严重"); 4 -> tr("紧急"); else -> tr("极限")
}

/** 一条具体结论:把本机数据说成人话。芯片写具体型号,温度写具体读数。 */
private fun conclusion(f: LatFinding, s: LatencySnapshot): String {
    // socModel wins when present; hardware and board are used only when socModel is null. Blank
    // and duplicate entries are dropped, so with socModel null and hardware and board both "x" the
    // result is "x". If all are missing, the result is "?".
    val soc = listOf(s.socModel, if (s.socModel == null) s.hardware else null,
        if (s.socModel == null) s.board else null)
        .filterNotNull().filter { it.isNotBlank() }.distinct().joinToString(" / ").ifEmpty { "?" }
    // Covers only chip reasons; any other reason falls to the unrecognised-model text that defers
    // judgement to the real-time factor.
    fun d(r: LatReason): String = when (r) {
        LatReason.CHIP_HIGH -> tr("{0}：骁龙 8 Gen 3 及以上", soc)
        LatReason.CHIP_LOWER -> tr("{0}：低于骁龙 8 Gen 3 档次", soc)
        LatReason.CHIP_OTHER -> tr("{0}：天玑等处理器，延迟可能更高", soc)
        LatReason.CHIP_UNKNOWN_OK -> tr("{0}：型号未识别，按实时率看算力够用", soc)
        LatReason.CHIP_UNKNOWN_SLOW -> tr("{0}：型号未识别，实时率偏高", soc)
        else -> tr("{0}：型号未识别，变声时再按实时率判断", soc)
    }
    // Maps power reasons to short phrases; any reason not listed becomes the normal text.
    fun r(x: LatReason): String = when (x) {
        LatReason.POWER_SAVE -> tr("省电模式开着")
        LatReason.BATTERY_LOW -> tr("电量低")
        LatReason.BATTERY_OPT_ON -> tr("受电池优化限制")
        else -> tr("正常")
    }
    // Every branch except POWER reads f.reasons.first(), so each finding must carry at least one
    // reason, or first() throws.
    return when (f.item) {
        LatItem.CHIP -> d(f.reasons.first())
        LatItem.THERMAL -> {
            val bits = buildList {
                // A negative thermal status counts as unreadable and adds no text.
                val t = s.thermalStatus?.takeIf { it >= 0 }
                if (t != null) add(tr("温控 {0}", thermalName(t)))
                s.thermalHeadroom?.let { add(tr("温控余量 {0}", "%.2f".format(it))) }
                s.cpuTempC?.let { add(tr("CPU {0}°C", "%.0f".format(it))) }
                s.batteryTempC?.let { add(tr("电池 {0}°C", "%.0f".format(it))) }
                // The ratio is a fraction shown as a truncated percent: 0.756 becomes 75.
                s.freqCapRatio?.let { add(tr("大核频率上限 {0}%", (it * 100).toInt())) }
            }
            // The THERMAL_HOT suffix is added only when at least one reading exists; with no
            // readings the result is just the unreadable message.
            if (bits.isEmpty()) tr("读不到温度")
            else bits.joinToString(" · ") +
                (if (f.reasons.first() == LatReason.THERMAL_HOT) tr("，可能在降频") else "")
        }
        LatItem.POWER -> {
            // The battery part is null when the percentage is unknown, and listOfNotNull then
            // leaves only the joined reason phrases.
            val batt = s.batteryPct?.let { tr("电量 {0}%", it) + (if (s.charging == true) tr(" · 充电中") else "") }
            listOfNotNull(batt, f.reasons.joinToString("，") { r(it) }).joinToString(" · ")
        }
        // Needs both available and total memory; the per-app PSS part is optional and simply
        // omitted when null.
        LatItem.MEMORY -> if (s.availMemMb != null && s.totalMemMb != null)
            tr("可用 {0} / {1} MB", s.availMemMb, s.totalMemMb) +
                (s.procPssMb?.let { tr(" · 本 App {0} MB", it) } ?: "") +
                (if (f.reasons.first() == LatReason.MEM_LOW) tr("，后台占用多") else "")
        else tr("读不到内存")
        // CPU_PROC_ONLY reports the app's own share, or the unreadable text when that is null too.
        // The other cases show the system figure, with null shown as 0.
        LatItem.CPU -> when (f.reasons.first()) {
            LatReason.CPU_PROC_ONLY -> s.procCpuPct?.let {
                tr("本 App {0}%；系统整体占用读不到", "%.0f".format(it))
            } ?: tr("读不到 CPU 占用")
            LatReason.CPU_BUSY -> tr("系统 {0}%，有其他应用在抢 CPU", "%.0f".format(s.sysCpuPct ?: 0f))
            else -> tr("系统 {0}%", "%.0f".format(s.sysCpuPct ?: 0f))
        }
        // Needs both a live session and a known rtf. A null latency is shown as 0, and the backend
        // name is appended only when it is non-empty.
        LatItem.RUNTIME -> if (s.live && s.rtf != null) {
            val tier = tierLabel(s.tierSetting)
            tr("{0} · 块长 {1} ms · 延迟约 {2} ms", tier, s.blockMs, s.latencyMs ?: 0L) +
                (if (s.backend.isNotEmpty()) " · " + s.backend else "")
        } else tr("未在 AI 变声")
        // Bluetooth reasons take priority over the detected output type; only for other reasons is
        // s.output named.
        LatItem.OUTPUT -> when (f.reasons.first()) {
            LatReason.OUT_BT_SCO -> tr("蓝牙耳机（通话模式），额外延迟较大")
            LatReason.OUT_BT -> tr("蓝牙耳机，本身多约 100–300 ms")
            else -> when (s.output) {
                LatOutput.WIRED -> tr("有线耳机")
                LatOutput.USB -> tr("USB 耳机")
                LatOutput.SPEAKER -> tr("扬声器")
                else -> tr("读不到")
            }
        }
        // With data present, a missing foreground or background latency is shown as 0; the
        // slowdown note is added only for BG_WORSE.
        LatItem.BACKGROUND ->
            if (f.reasons.first() == LatReason.BG_NO_DATA)
                tr("还没有切到其他应用后的数据")
            else
                tr("在 CalreDor 内：{0} ms / 切到其他应用后：{1} ms",
                   s.fg?.latencyMs ?: 0L, s.bg?.latencyMs ?: 0L) +
                    (if (f.reasons.first() == LatReason.BG_WORSE) tr("，切走后明显变慢") else "")
    }
}

/**
 * rtf is formatted to two decimals, or left empty when unknown. COMPUTE_BOUND mentions dropped
 * blocks only when recentDrops is above zero.
 */
private fun verdictText(r: LatencyReport, s: LatencySnapshot): String {
    val rtf = s.rtf?.let { "%.2f".format(it) } ?: ""
    return when (r.verdict) {
        LatVerdict.NO_DATA -> tr("开始 AI 变声后再检测，可看到实时率和延迟。")
        LatVerdict.BUFFER_BOUND -> tr("实时率 {0}：算力够用，延迟主要来自块长和缓冲。", rtf)
        LatVerdict.MARGINAL -> tr("实时率 {0}：算力余量不多。", rtf)
        LatVerdict.COMPUTE_BOUND ->
            if (s.recentDrops > 0) tr("实时率 {0}，最近丢块 {1}：本机已到极限，调快档位没用。", rtf, s.recentDrops)
            else tr("实时率 {0}：本机已到极限，调快档位没用。", rtf)
    }
}

/**
 * APP_THROTTLED fills the message from slowApp and falls back to a generic sentence when slowApp
 * is null; the other tips are fixed text.
 */
private fun tipText(t: LatTip, s: LatencySnapshot): String = when (t) {
    LatTip.APP_THROTTLED -> s.slowApp?.let { a ->
        tr("{0} 在前台录音时变声跟不上（最近一次丢块 {1}%，大核约 {2} MHz，只有峰值的 {3}%），" +
            "像是系统给这个应用限了频。建议：调度方式改「自动」、积压处理选「3 块」，" +
            "并在系统设置里打开性能模式；说完多按 1–2 秒再松手",
            MicInjector.appLabel(a.pkg), a.dropPct, a.bigMhz, a.freqPct)
    } ?: tr("某个应用在前台录音时被系统限频，变声跟不上")
    LatTip.THROTTLED -> tr("手机发热降频：建议先降温、关掉后台不用的应用，再看延迟")
    LatTip.FASTER_TIER -> tr("换更快档位：算力有余，块长越短延迟越低")
    LatTip.CHIP_UPGRADE -> tr(
        "延迟偏高主要受芯片性能限制，最有效的办法是换性能更强的手机（实测骁龙 8 Gen 3 及以上可在 1000 ms 以内）")
    LatTip.USE_LINK -> tr("用传音：把变声交给电脑或另一台手机")
    LatTip.POWER_SAVE_OFF -> tr("关闭省电模式")
    LatTip.COOL_DOWN -> tr("降温：摘手机壳、别边充边玩、远离热源")
    LatTip.CHARGE -> tr("插上充电器")
    LatTip.CLEAR_BG -> tr("清理后台不用的应用")
    LatTip.BG_LOCK_RECENTS -> tr("在最近任务里锁定 CalreDor")
    LatTip.BATTERY_OPT -> tr("关闭 CalreDor 的电池优化")
    LatTip.BG_FLOAT -> tr("开着悬浮窗，系统不易压低 CalreDor")
    LatTip.BG_GAME_QUALITY -> tr("游戏降低画质和帧率")
    LatTip.LIGHT_VOICE -> tr("换轻量音色，或关掉检索和降噪")
    LatTip.WIRED -> tr("换有线耳机")
}

/** 关闭弹窗并复位说明页,再触发一次性的关闭回调。 */
private fun closeDialog(show: MutableState<Boolean>, explained: MutableState<Boolean>) {
    // Clearing explained means the next opening starts on the main page rather than the second
    // page.
    show.value = false
    explained.value = false
    // also clears onClosed before invoke runs on the captured callback, so each registered
    // callback fires at most once even if closeDialog is called again.
    LatencyHelpUi.onClosed?.also { LatencyHelpUi.onClosed = null }?.invoke()
}

/**
 * Because it returns early while hidden, the remembered state below leaves composition on close.
 * Each opening therefore starts with tick 0, no result and a fresh check.
 */
@Composable
fun LatencyHelpDialog(vm: MainViewModel, st: UiState, openLink: () -> Unit) {
    val show = LatencyHelpUi.show
    if (!show.value) return
    val ctx = LocalContext.current
    val dim = MiuixTheme.colorScheme.onSurfaceVariantSummary
    val tick = remember { mutableIntStateOf(0) }
    val result = remember { mutableStateOf<Pair<LatencySnapshot, LatencyReport>?>(null) }
    val explained = remember { mutableStateOf(false) }

    // Keyed on tick, so bumping tick cancels any running check and starts a new one. Clearing
    // result first shows the checking text and hides the re-check link until the new result
    // arrives.
    LaunchedEffect(tick.intValue) {
        result.value = null
        result.value = withContext(Dispatchers.IO) { checkLatency(vm) }
    }

    // show is always true here because visibility is already handled by the early return above.
    WindowDialog(show = true, title = if (explained.value) tr("还是觉得高") else tr("延迟太高？"),
        onDismissRequest = { closeDialog(show, explained) }) {
        // The second page returns early, so the main content and the bottom buttons are skipped
        // while it is shown.
        if (explained.value) {
            Text(tr("延迟只影响说话衔接，不影响对方听到的音质；开黑、语音聊天等大部分场景不必在意。"),
                fontSize = 14.sp)
            Text(tr("确认后状态行改为显示「流畅 / 偏慢」，长按可看数字；在 AI 高级设置「显示延迟数值」里可恢复。"),
                fontSize = 13.sp, color = dim, modifier = Modifier.padding(top = 8.dp))
            // Turning off showLatNum also hides the still-too-high button the next time the dialog
            // opens.
            TextButton(text = tr("改为显示流畅 / 偏慢"), onClick = {
                vm.setShowLatNum(false); closeDialog(show, explained)
            }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                colors = ButtonDefaults.textButtonColorsPrimary())
            TextButton(text = tr("返回"), onClick = { explained.value = false },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            return@WindowDialog
        }
        // Height is capped with scrolling so a long report scrolls, while the buttons after this
        // column stay visible.
        Column(
            modifier = Modifier.fillMaxWidth()
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(tr("AI 变声完全在手机本地运行，不上传云端，所以很吃性能，建议用旗舰机。打大型游戏等高消耗场景，建议用「传音」把变声交给电脑或另一台手机，本机只收发声音。"),
                fontSize = 14.sp)
            TextButton(text = tr("打开传音"), onClick = { closeDialog(show, explained); openLink() },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp))

            Text(tr("常见因素"), fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp))
            listOf(
                tr("芯片：影响最大，决定能跑多快"),
                tr("系统调度：系统分给 CalreDor 的 CPU 时间"),
                tr("电量与省电：省电模式、低电量会限速"),
                tr("温度：发热后降频"),
                tr("后台占用：其他应用占内存和 CPU"),
                tr("切到其他应用：系统会降低 CalreDor 的优先级，游戏还会抢 CPU / GPU，延迟通常更高"),
                tr("蓝牙耳机：蓝牙本身多约 100–300 ms"),
            ).forEach { Text("· $it", fontSize = 13.sp, color = dim) }

            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(tr("本机检测"), modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold)
                // The re-check link appears only once a result exists, so it cannot restart a
                // check that is still running.
                if (result.value != null) {
                    Text(tr("重新检测"), fontSize = 13.sp, color = MiuixTheme.colorScheme.primary,
                        modifier = Modifier.clickable { tick.intValue++ }.padding(4.dp))
                }
            }
            val res = result.value
            if (res == null) {
                Text(tr("检测中…"), fontSize = 13.sp, color = dim)
            } else {
                val (s, rep) = res
                Text(verdictText(rep, s), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                rep.findings.forEach { f ->
                    val (lt, lv) = levelText(f.level)
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                        verticalAlignment = Alignment.Top) {
                        Text(itemName(f.item), modifier = Modifier.weight(1f), fontSize = 13.sp)
                        Text(lt, fontSize = 13.sp, color = lv)
                    }
                    Text(conclusion(f, s), fontSize = 12.sp, color = dim)
                }
                if (rep.tips.isNotEmpty()) {
                    Text(
                        tr("建议"),
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    // Tips are numbered from 1, in report order.
                    rep.tips.forEachIndexed { i, tip ->
                        Text("${i + 1}. ${tipText(tip, s)}", fontSize = 13.sp)
                        when (tip) {
                            // The button is hidden when both settings already hold the values it
                            // would write. Clicking it bumps tick to re-run the check and keeps
                            // the dialog open.
                            LatTip.APP_THROTTLED -> if (!(vm.aiSchedMode() == 0 && vm.aiBacklog() == 2))
                                TextButton(text = tr("调度改自动、积压 3 块"),
                                    onClick = {
                                        L.i("延迟自检：限频应用一键 → 调度自动、积压 3 块")
                                        vm.setAiSchedMode(0)
                                        vm.setAiBacklog(2)
                                        tick.intValue++
                                    }, modifier = Modifier.fillMaxWidth())
                            // A negative fasterTier means no faster tier is offered, so no button
                            // is shown. The new tier is set and committed before the dialog
                            // closes.
                            LatTip.FASTER_TIER -> if (res.second.fasterTier >= 0)
                                TextButton(text = tr("改用 {0}", tierLabel(res.second.fasterTier)),
                                    onClick = {
                                        L.i("延迟自检：一键换档 → " + res.second.fasterTier)
                                        vm.setAiTune(res.second.fasterTier); vm.commitAiTune()
                                        closeDialog(show, explained)
                                    }, modifier = Modifier.fillMaxWidth())
                            LatTip.USE_LINK -> TextButton(text = tr("打开传音"),
                                onClick = { closeDialog(show, explained); openLink() },
                                modifier = Modifier.fillMaxWidth())
                            LatTip.POWER_SAVE_OFF -> TextButton(text = tr("省电设置"),
                                onClick = {
                                    runCatching {
                                        // NEW_TASK lets the settings screen start from a context
                                        // that is not an Activity. runCatching swallows a failure
                                        // to launch, such as no matching activity.
                                        ctx.startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                    }
                                }, modifier = Modifier.fillMaxWidth())
                            // 只有读到电池优化仍开着时才给出按钮
                            LatTip.BATTERY_OPT -> if (s.ignoringBatteryOpt == false)
                                // The completion callback bumps tick, so the check re-reads the
                                // battery-optimisation state.
                                TextButton(text = tr("电池优化设置"),
                                    onClick = {
                                        vm.addBatteryWhitelist { tick.intValue++ }
                                    }, modifier = Modifier.fillMaxWidth())
                            else -> {}
                        }
                    }
                }
            }
        }

        // Offered only while numeric latency is shown; after switching to the fluent/slow display
        // this entry disappears.
        if (st.showLatNum) {
            TextButton(text = tr("还是觉得高"), onClick = { explained.value = true },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
        }
        // Shared by both pages' flows; this close also resets explained and fires the one-time
        // callback.
        TextButton(text = tr("关闭"), onClick = { closeDialog(show, explained) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            colors = ButtonDefaults.textButtonColorsPrimary())
    }
}
