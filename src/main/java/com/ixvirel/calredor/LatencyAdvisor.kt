/*
 * Turns one LatencySnapshot of audio-pipeline measurements into a LatencyReport: a root-cause
 * verdict, one graded LatFinding per checked item, and an ordered, de-duplicated list of tips.
 * evaluate is the entry point. It calls verdict and ChipRule first, then grades each item in
 * sequence, and then derives tips from levels and flags computed along the way, so those locals
 * must exist before the tip block. bgWorse and fasterTier are shared by the per-item checks and
 * the tip rules. effectiveRtf, logLine, phase and fluent are standalone helpers that keep no
 * state.
 */
package com.ixvirel.calredor

/** 延迟/断流体检的判定：把一份 LatencySnapshot 映射成各项等级、一个根因判定与建议。 */
object LatencyAdvisor {

    /** 取更差的等级（按序号取最大；NA 仅当全 NA）。 */
    private fun worst(vararg l: LatLevel): LatLevel {
        // NA inputs are dropped so an unknown item never hides a real level; among the rest, the
        // level declared latest in LatLevel wins, and NA comes back only when every input is NA or
        // none is given.
        val real = l.filter { it != LatLevel.NA }
        return real.maxByOrNull { it.ordinal } ?: LatLevel.NA
    }

    /** 根因判定：实时率 ≥0.9 或最近有丢块 → 算力受限；<0.7 → 缓冲受限；其余 → 临界。 */
    fun verdict(s: LatencySnapshot): LatVerdict {
        // A missing rtf and a snapshot that is not live both give NO_DATA, so evaluate handles
        // them the same way.
        val rtf = s.rtf ?: return LatVerdict.NO_DATA
        if (!s.live) return LatVerdict.NO_DATA
        return when {
            // Drops are tested in the same first branch, so any recentDrops > 0 forces
            // COMPUTE_BOUND even when rtf is below RTF_BUFFER_BOUND.
            rtf >= LatencyRules.RTF_LIMIT || s.recentDrops > 0 -> LatVerdict.COMPUTE_BOUND
            rtf < LatencyRules.RTF_BUFFER_BOUND -> LatVerdict.BUFFER_BOUND
            else -> LatVerdict.MARGINAL
        }
    }

    /**
     * L10：后台实测是否"明显更差"。
     * 样本少（<20）视为不可判定（返回 false，由 report 标 NA）。
     * 看延迟/丢块/RTF 三轴，任一明显劣化即判差。
     */
    fun bgWorse(fg: PhaseStats?, bg: PhaseStats?): Boolean {
        // false here means both "not worse" and "not enough samples"; evaluate tells these apart
        // through its own haveBoth check.
        if (fg == null || bg == null || fg.samples < LatencyRules.PHASE_MIN_SAMPLES || bg.samples < LatencyRules.PHASE_MIN_SAMPLES) return false
        if (bg.latencyMs - fg.latencyMs >= LatencyRules.BG_WORSE_MS) return true
        if (bg.rtf >= 0.7f && bg.rtf >= fg.rtf * LatencyRules.BG_WORSE_RTF_RATIO) return true
        // Loss is drops plus underruns as a percentage of samples: fg 2+1 over 300 gives 1%, bg
        // 6+0 over 200 gives 3%; 3 ≥ 1 and 3 ≥ 2×1, so background counts as worse.
        val fgLoss = (fg.drops + fg.under) * 100f / fg.samples
        val bgLoss = (bg.drops + bg.under) * 100f / bg.samples
        return bgLoss >= 1f && bgLoss >= fgLoss * 2f
    }

    /** 主入口：快照→各项等级 + 建议。 */
    fun evaluate(s: LatencySnapshot): LatencyReport {
        // The chip tier depends only on identity strings; whether the chip is limited is decided
        // next from the measured rtf.
        val chip = ChipRule.classify(s.socManufacturer, s.socModel, s.hardware, s.board)
        val verdict = verdict(s)
        // 无数据时不把 rtf 交给芯片判定。
        val rtfForChip = if (verdict == LatVerdict.NO_DATA) null else s.rtf
        val chipLimited = ChipRule.limited(chip, rtfForChip)
        // LinkedHashSet keeps the first-insertion order and ignores repeats, so the order of the
        // tip statements below is the order users see.
        val tips = LinkedHashSet<LatTip>()
        val findings = ArrayList<LatFinding>()

        val computeBound = verdict == LatVerdict.COMPUTE_BOUND
        // Known weaker tiers become BAD only when the verdict is compute-bound; UNKNOWN chips are
        // graded from chipLimited instead, and NA is used when there is no rtf to judge by.
        val chipFinding = when (chip) {
            ChipTier.SD8G3_PLUS -> LatFinding(LatItem.CHIP, LatLevel.OK,
                listOf(LatReason.CHIP_HIGH))
            ChipTier.SNAPDRAGON_LOWER -> LatFinding(LatItem.CHIP,
                if (computeBound) LatLevel.BAD else LatLevel.WARN,
                listOf(LatReason.CHIP_LOWER))
            ChipTier.MEDIATEK, ChipTier.OTHER -> LatFinding(LatItem.CHIP,
                if (computeBound) LatLevel.BAD else LatLevel.WARN,
                listOf(LatReason.CHIP_OTHER))
            ChipTier.UNKNOWN -> when {
                rtfForChip == null -> LatFinding(LatItem.CHIP, LatLevel.NA, listOf(LatReason.CHIP_UNKNOWN))
                chipLimited -> LatFinding(LatItem.CHIP,
                    if (computeBound) LatLevel.BAD else LatLevel.WARN,
                    listOf(LatReason.CHIP_UNKNOWN_SLOW))
                else -> LatFinding(LatItem.CHIP, LatLevel.OK, listOf(LatReason.CHIP_UNKNOWN_OK))
            }
        }; findings += chipFinding
        // Computed once and reused by the runtime finding, needFasterTier, the background tips and
        // the report's fasterTier field; -1 means no faster tier exists.
        val fastTier = fasterTier(s.tierSetting, s.blockMs)
        val runtimeFinding = when (verdict) { // L2
            LatVerdict.NO_DATA -> LatFinding(LatItem.RUNTIME, LatLevel.NA, listOf(LatReason.RT_NO_DATA))
            // Buffer-bound is only a warning when a faster tier is available; at the fastest tier
            // it is reported OK.
            LatVerdict.BUFFER_BOUND -> if (fastTier >= 0) {
                LatFinding(LatItem.RUNTIME, LatLevel.WARN, listOf(LatReason.RT_BUFFER))
            } else {
                LatFinding(LatItem.RUNTIME, LatLevel.OK, listOf(LatReason.RT_OK))
            }
            LatVerdict.COMPUTE_BOUND -> LatFinding(LatItem.RUNTIME, LatLevel.BAD, listOf(LatReason.RT_LIMIT))
            LatVerdict.MARGINAL -> LatFinding(LatItem.RUNTIME, LatLevel.WARN, listOf(LatReason.RT_MARGIN))
        }; findings += runtimeFinding

        // L3：热状态 + 电池温/大核比/温控余量/CPU 温度。
        // 温控状态：0 正常，1-2 WARN，3+ BAD；<0 不适用。
        val tLevel = if (s.thermalStatus < 0) LatLevel.NA
            else if (s.thermalStatus >= LatencyRules.THERMAL_BAD) LatLevel.BAD
            else if (s.thermalStatus >= LatencyRules.THERMAL_WARN) LatLevel.WARN else LatLevel.OK
        // 电池温：38℃ 起 WARN，42℃ 起 BAD。
        val bLevel = when (s.batteryTempC) { null -> LatLevel.NA
            else -> when { s.batteryTempC >= LatencyRules.BATT_TEMP_BAD -> LatLevel.BAD
                           s.batteryTempC >= LatencyRules.BATT_TEMP_WARN -> LatLevel.WARN
                           else -> LatLevel.OK } }
        // 大核持续热限频：上限/硬限 <0.85 即"被热锁住跑不满"→WARN；<0.6 深度限 BAD。
        val fLevel = when (s.freqCapRatio) { null -> LatLevel.NA
            else -> when { s.freqCapRatio < LatencyRules.FREQ_CAP_BAD -> LatLevel.BAD
                           s.freqCapRatio < LatencyRules.FREQ_CAP_WARN -> LatLevel.WARN
                           else -> LatLevel.OK } }
        // 温控余量：越接近 1.0 越逼近降频；无效值（NaN/负数）视为不可判定。
        val hLevel = when (val headroom = s.thermalHeadroom?.takeIf { !it.isNaN() && it >= 0f }) {
            null -> LatLevel.NA
            else -> when { headroom >= LatencyRules.HEADROOM_BAD -> LatLevel.BAD
                           headroom >= LatencyRules.HEADROOM_WARN -> LatLevel.WARN
                           else -> LatLevel.OK }
        }
        val cLevel = when (s.cpuTempC) { null -> LatLevel.NA
            else -> if (s.cpuTempC >= LatencyRules.CPU_TEMP_WARN) LatLevel.WARN else LatLevel.OK }
        // The thermal item takes the worst of five signals, so any one hot reading lifts the whole
        // item.
        val tStatusLevel = worst(tLevel, bLevel, fLevel, hLevel, cLevel)
        // Battery temperature and the frequency-cap ratio do not feed throttledLikely; they only
        // reach the tips through tStatusLevel and COOL_DOWN.
        val throttledLikely = s.thermalStatus >= LatencyRules.THERMAL_THROTTLE || hLevel == LatLevel.WARN || hLevel == LatLevel.BAD ||
            cLevel == LatLevel.WARN
        val thermalFinding = LatFinding(LatItem.THERMAL, tStatusLevel, listOf(
            when (tStatusLevel) {
                LatLevel.NA -> LatReason.THERMAL_NA
                LatLevel.OK -> LatReason.THERMAL_OK
                else -> LatReason.THERMAL_HOT
            }
        ))
        findings += thermalFinding

        // L4：系统省电 / 低电量 / 电池优化。
        val powerReasons = ArrayList<LatReason>()
        // Starts at OK when any power field is known and at NA only when all three are null; the
        // checks below only raise it, so POWER_SAVE's BAD is never lowered by a later WARN.
        var pLevel = if (s.powerSave != null || s.batteryPct != null || s.ignoringBatteryOpt != null) LatLevel.OK else LatLevel.NA
        if (s.powerSave == true) {
            powerReasons += LatReason.POWER_SAVE
            pLevel = LatLevel.BAD
        }
        // Low battery is ignored while charging; a null charging value counts as not charging
        // here.
        if (s.batteryPct != null && s.batteryPct <= LatencyRules.BATT_LOW_PCT && s.charging != true) {
            powerReasons += LatReason.BATTERY_LOW
            pLevel = worst(pLevel, LatLevel.WARN)
        }
        if (s.ignoringBatteryOpt == false) {
            powerReasons += LatReason.BATTERY_OPT_ON
            pLevel = worst(pLevel, LatLevel.WARN)
        }
        // Gives the finding a reason even when nothing was wrong.
        if (powerReasons.isEmpty()) powerReasons += LatReason.POWER_OK
        findings += LatFinding(LatItem.POWER, pLevel, powerReasons)

        // L5：系统内存（低于 25% 可用偏紧，<15% 或 lowMemory=true → BAD）。
        val mLevel = when {
            s.lowMemory == true -> LatLevel.BAD
            // The totalMemMb > 0 guard avoids dividing by zero; for example 1500 of 8000 MB gives
            // 0.1875, which is then compared with MEM_BAD and MEM_WARN.
            s.availMemMb != null && s.totalMemMb != null && s.totalMemMb > 0 -> {
                val frac = s.availMemMb.toFloat() / s.totalMemMb
                when { frac < LatencyRules.MEM_BAD -> LatLevel.BAD
                       frac < LatencyRules.MEM_WARN -> LatLevel.WARN
                       else -> LatLevel.OK }
            }
            else -> LatLevel.NA
        }
        findings += LatFinding(LatItem.MEMORY, mLevel, listOf(
            if (mLevel == LatLevel.WARN || mLevel == LatLevel.BAD) LatReason.MEM_LOW else LatReason.MEM_OK))

        // L6：CPU 占用。全系统 CPU 优先；读不到时只有本进程 CPU，仅显示不报警。
        val cpuReason = when {
            // Reason and level are chosen separately: with only process CPU known, the level is
            // OK, so this item never raises an alarm from procCpuPct.
            s.sysCpuPct == null -> LatReason.CPU_PROC_ONLY
            s.sysCpuPct >= LatencyRules.SYS_CPU_WARN -> LatReason.CPU_BUSY
            else -> LatReason.CPU_OK
        }
        val cLevel2 = when {
            s.sysCpuPct != null -> when {
                s.sysCpuPct >= LatencyRules.SYS_CPU_BAD -> LatLevel.BAD
                s.sysCpuPct >= LatencyRules.SYS_CPU_WARN -> LatLevel.WARN
                else -> LatLevel.OK
            }
            s.procCpuPct != null -> LatLevel.OK
            else -> LatLevel.NA
        }
        findings += LatFinding(LatItem.CPU, cLevel2, listOf(cpuReason))

        // L7：输出通道。
        val outLevel = when (s.output) {
            LatOutput.BT_A2DP, LatOutput.BT_LE -> LatLevel.WARN
            LatOutput.BT_SCO -> LatLevel.WARN
            LatOutput.UNKNOWN -> LatLevel.NA
            else -> LatLevel.OK
        }
        val outText = when (s.output) {
            LatOutput.BT_A2DP, LatOutput.BT_LE -> LatReason.OUT_BT
            LatOutput.BT_SCO -> LatReason.OUT_BT_SCO
            else -> LatReason.OUT_OK
        }
        findings += LatFinding(LatItem.OUTPUT, outLevel, listOf(outText))

        // L10：前后台对比。
        val haveBoth = s.fg != null && s.bg != null && s.fg.samples >= LatencyRules.PHASE_MIN_SAMPLES && s.bg.samples >= LatencyRules.PHASE_MIN_SAMPLES
        val bgDiffer = bgWorse(s.fg, s.bg)
        val bgLevel = when { !haveBoth -> LatLevel.NA; bgDiffer -> LatLevel.BAD; else -> LatLevel.OK }
        val bgText = when {
            !haveBoth -> LatReason.BG_NO_DATA
            bgDiffer -> LatReason.BG_WORSE
            else -> LatReason.BG_SIMILAR
        }
        findings += LatFinding(LatItem.BACKGROUND, bgLevel, listOf(bgText))

        // Only the buffer-bound verdict asks for a faster tier here; the background branch below
        // can add the same tip under other conditions.
        val needFasterTier = fastTier >= 0 && verdict == LatVerdict.BUFFER_BOUND

        // 建议：去重保序。
        if (s.slowApp != null) tips += LatTip.APP_THROTTLED
        if (throttledLikely) tips += LatTip.THROTTLED
        // Both CHIP_UPGRADE statements add the same tip; with the set, the first one that fires
        // decides its position, so when compute-bound it sits ahead of FASTER_TIER.
        if (computeBound && chipLimited) tips += LatTip.CHIP_UPGRADE
        if (needFasterTier) tips += LatTip.FASTER_TIER
        if (chipLimited) tips += LatTip.CHIP_UPGRADE
        // A MARGINAL or BUFFER_BOUND run still suggests USE_LINK once rtf reaches 0.85.
        if (computeBound || chipLimited || bgDiffer || (rtfForChip != null && rtfForChip >= 0.85f)) tips += LatTip.USE_LINK
        if (s.powerSave == true) tips += LatTip.POWER_SAVE_OFF
        if (tStatusLevel == LatLevel.WARN || tStatusLevel == LatLevel.BAD) tips += LatTip.COOL_DOWN
        // The compute-bound part needs charging to be explicitly false; a null charging state does
        // not add CHARGE through it.
        if (powerReasons.contains(LatReason.BATTERY_LOW) || (computeBound && s.charging == false)) tips += LatTip.CHARGE
        if (mLevel == LatLevel.WARN || mLevel == LatLevel.BAD || cLevel2 == LatLevel.WARN || cLevel2 == LatLevel.BAD || computeBound) tips += LatTip.CLEAR_BG
        // 后台明显更差才给后台建议。
        if (bgDiffer) {
            tips += LatTip.BG_LOCK_RECENTS
            tips += LatTip.BATTERY_OPT
            tips += LatTip.BG_FLOAT
            tips += LatTip.BG_GAME_QUALITY
            // 后台实时率 <0.9 且不是算力受限时，提示换更快档。
            val bgRtfLow = (s.bg?.rtf ?: 1f) < LatencyRules.RTF_LIMIT
            if (fastTier >= 0 && bgRtfLow && !computeBound) { tips += LatTip.FASTER_TIER }
        }
        if (powerReasons.contains(LatReason.BATTERY_OPT_ON)) tips += LatTip.BATTERY_OPT
        // 算力受限 → 建议轻量语音。
        if (computeBound) { tips += LatTip.LIGHT_VOICE }
        if (outLevel == LatLevel.WARN) tips += LatTip.WIRED

        // fasterTier is reported only when the FASTER_TIER tip made it into the list, otherwise
        // -1.
        return LatencyReport(
            chip = chip,
            verdict = verdict,
            findings = findings,
            tips = tips.toList(),
            bgWorse = bgDiffer,
            fasterTier = if (tips.contains(LatTip.FASTER_TIER)) fastTier else -1,
        )
    }

    /** 实时率 = 处理耗时 ÷ 块长；窗口内有丢块时取不低于 (丢块+块数)/块数 的值。块长无效时返回 0。 */
    fun effectiveRtf(work: Long, blk: Long, winN: Long, winDrop: Long): Float {
        // Example: work 18 and blk 20 give 0.9; with winDrop 1 and winN 9 the drop bound is 10/9 ≈
        // 1.11, so 1.11 is returned, and any window with drops yields at least 1.
        if (blk <= 0L) return 0f
        val byFrames = work.toFloat() / blk
        return if (winDrop > 0L && winN > 0L) maxOf(byFrames, (winDrop + winN).toFloat() / winN) else byFrames
    }

    /** 单行诊断日志（纯字符串，无副作用）。 */
    fun logLine(s: LatencySnapshot, r: LatencyReport): String {
        // Blank parts are skipped and "?" is used when none remain; the manufacturer is not
        // included.
        val soc = listOfNotNull(s.socModel, s.hardware, s.board)
            .filter { it.isNotBlank() }.joinToString("/").ifEmpty { "?" }
        val rtfStr = s.rtf?.let { "%.2f".format(it) } ?: "-"
        val sb = StringBuilder()
        sb.append("芯片=").append(soc).append("(").append(r.chip).append(") ")
        sb.append("判断=").append(r.verdict).append(" ")
        sb.append("实时率=").append(rtfStr).append(" ")
        sb.append("延迟约=").append(s.latencyMs ?: "-").append("ms ")
        sb.append("档位=").append(s.tierSetting).append(" 块长=").append(s.blockMs).append("ms ")
        sb.append("后端=").append(s.backend.ifEmpty { "?" }).append(" 最近丢块=").append(s.recentDrops).append(" ")
        sb.append("温控=").append(s.thermalStatus).append(" ")
        // NaN headroom prints as "-", like null, rather than as "NaN".
        val headroomStr = s.thermalHeadroom.let { if (it == null || it.isNaN()) "-" else "%.2f".format(it) }
        sb.append("温控余量=").append(headroomStr).append(" ")
        sb.append("CPU温度=").append(s.cpuTempC?.let { "%.0f".format(it) } ?: "-").append(" ")
        sb.append("电池温度=").append(s.batteryTempC?.let { "%.1f".format(it) } ?: "-").append(" ")
        sb.append("大核上限比=").append(s.freqCapRatio?.let { "%.2f".format(it) } ?: "-").append(" ")
        sb.append("当前比=").append(s.freqCurRatio?.let { "%.2f".format(it) } ?: "-").append(" ")
        sb.append("电量=").append(s.batteryPct ?: "-").append(" ")
        sb.append("充电=").append(s.charging ?: "-").append(" ")
        sb.append("省电=").append(s.powerSave ?: "-").append(" ")
        sb.append("忽略电池优化=").append(s.ignoringBatteryOpt ?: "-").append(" ")
        sb.append("内存可用=").append(s.availMemMb ?: "-").append("/")
            .append(s.totalMemMb ?: "-").append("MB")
            .append(" low=").append(s.lowMemory ?: "-").append(" ")
        sb.append("本进程PSS=").append(s.procPssMb ?: "-").append("MB ")
        sb.append("本进程CPU=").append(s.procCpuPct?.let { "%.0f%%".format(it) } ?: "-")
            .append(" 系统CPU=").append(s.sysCpuPct?.let { "%.0f%%".format(it) } ?: "不可读")
            .append(" ")
        sb.append("输出=").append(s.output).append(" ")
        sb.append("限频应用=").append(
            s.slowApp?.let {
                "${it.pkg}/丢块${it.dropPct}%/大核${it.bigMhz}MHz(${it.freqPct}%)/${if (it.sched27) "27版" else "PR3"}"
            } ?: "-"
        ).append(" ")
        sb.append("| 前台=").append(phase(s.fg)).append(" ")
        sb.append("后台=").append(phase(s.bg)).append(" ")
        sb.append("后台明显更差=").append(r.bgWorse).append(" ")
        sb.append("| 各项=").append(r.findings.joinToString(",") { "${it.item}:${it.level}" })
        sb.append(" | 建议=").append(r.tips.joinToString(","))
        return sb.toString()
    }

    /**
     * Compact form used by logLine for the foreground and background phases: sample count,
     * latency, RTF to two places, drops and underruns.
     */
    fun phase(p: PhaseStats?): String =
        if (p == null) "-" else
            "n${p.samples}/${p.latencyMs}ms/RTF${"%.2f".format(p.rtf)}/丢块${p.drops}/断流${p.under}"

    /** 当前档对应的建议更快档；无更快档时返回 -1。 */
    fun fasterTier(tierSetting: Int, blockMs: Int): Int = when {
        // Explicit tiers map 3→none, 1→3 and 2→1; any other setting falls back to block length, so
        // 200 ms gives -1, 280 ms gives 3, and 0 or 400 ms gives 1.
        tierSetting == 3 -> -1
        tierSetting == 1 -> 3
        tierSetting == 2 -> 1
        blockMs in 1..250 -> -1
        blockMs in 251..300 -> 3
        else -> 1
    }

    /** "够用"：实时率 <0.85 且最近零丢块。 */
    fun fluent(rtf: Float, recentDrops: Long): Boolean = rtf < LatencyRules.FLUENT_RTF_MAX && recentDrops == 0L
}
