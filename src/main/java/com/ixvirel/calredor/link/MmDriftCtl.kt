/*
 * Turns reported buffer levels into a budget of 10 ms drop or insert steps. report closes a window
 * every windowMs and sets dropMs or insertMs, and decide spends that budget one step per frame,
 * preferring quiet frames. Only targetMs and lowWaterMs are volatile; the rest of the state has no
 * synchronisation.
 */
package com.ixvirel.calredor.link

import kotlin.math.abs

/**
 * 时基漂移控制：按窗口观测水位，窗内最低水位 > target+highMs 时裁决回收超额（DROP，−10ms/次），
 * 窗内水位整体低于 target 且最低 < target−lowMs 时裁决补偿（INSERT，+10ms/次）；
 * 执行优先落在安静帧上，等待帧数随超额增大而缩短。
 */
class MmDriftCtl(
    targetMs: Int = 80,
    private val highMs: Int = 10,
    private val lowMs: Int = 20,
    private val windowMs: Int = 1_000,
    private val maxDropMs: Int = 40,
    private val maxWaitFrames: Int = 30
) {
    companion object { const val KEEP = 0; const val DROP = -1; const val INSERT = 1 }

    @Volatile var targetMs = targetMs
    @Volatile var lowWaterMs = -1; private set        // -1 表示尚无样本

    private var winStart = -1L
    private var winMin = Int.MAX_VALUE
    private var winMax = Int.MIN_VALUE
    var dropMs = 0; private set
    var insertMs = 0; private set
    var excessMs = 0; private set
    private var waited = 0

    private var lowStart = -1L
    private var lowMin = Int.MAX_VALUE
    var dropped = 0L; private set
    var inserted = 0L; private set
    /** 等待超限仍无安静帧而强制执行的次数。 */
    var forced = 0L; private set
    /** 最近一次执行丢/插时帧是否安静。 */
    var lastQuiet = true; private set

    /** 观测水位：窗满时裁决丢/插量，并约每秒更新一次滚动低水位。 */
    fun report(levelMs: Int, nowMs: Long) {
        if (winStart < 0L) { winStart = nowMs; lowStart = nowMs }
        if (levelMs < winMin) winMin = levelMs
        if (levelMs > winMax) winMax = levelMs
        if (levelMs < lowMin) lowMin = levelMs
        // This 1 s low-water window runs on its own clock, separate from windowMs.
        if (nowMs - lowStart >= 1_000L) { lowWaterMs = lowMin; lowMin = Int.MAX_VALUE; lowStart = nowMs }
        if (nowMs - winStart < windowMs) return
        val target = targetMs
        when {
            winMin > target + highMs -> {
                excessMs = winMin - target
                // Example: target 80 and winMin 130 give an excess of 50; 50*3/4=37, floored to 30
                // ms, which means three drops.
                dropMs = (excessMs * 3 / 4 / 10 * 10).coerceIn(10, maxDropMs)
                insertMs = 0
            }
            // The winMax > 0 check stops a window with no positive level from triggering inserts.
            winMax < target && winMin < target - lowMs && winMax > 0 -> {
                excessMs = winMin - target
                // Example: target 80 and winMin 45 give 35/2=17, floored to 10. excessMs is -35
                // here, and waitLimit reads it as 35.
                insertMs = ((target - winMin) / 2).coerceIn(10, maxDropMs) / 10 * 10
                dropMs = 0
            }
            else -> { dropMs = 0; insertMs = 0; excessMs = 0 }
        }
        winMin = Int.MAX_VALUE; winMax = Int.MIN_VALUE; winStart = nowMs
    }

    /** 清裁决、等待计数与窗口（低水位统计不重置）。 */
    fun reset() {
        dropMs = 0; insertMs = 0; excessMs = 0; waited = 0
        winMin = Int.MAX_VALUE; winMax = Int.MIN_VALUE; winStart = -1L
    }

    /** 阶梯耐心：超额越大，等待安静帧的帧数越少。 */
    fun waitLimit(): Int = when {
        abs(excessMs) >= 60 -> 1
        abs(excessMs) >= 35 -> 4
        abs(excessMs) >= 25 -> 10
        else -> maxWaitFrames
    }

    /** 每帧判决：KEEP=正常；DROP/INSERT 时 lastQuiet 记录该帧是否安静。 */
    fun decide(frame: ShortArray, off: Int = 0, n: Int = frame.size - off): Int {
        if (dropMs <= 0 && insertMs <= 0) { waited = 0; return KEEP }
        val quiet = MmDsp.quiet(frame, off, n)
        // With an excess of 50 the limit is 4: up to four loud frames are kept, and the fifth is
        // forced.
        if (!quiet && ++waited <= waitLimit()) return KEEP
        if (!quiet) forced++
        lastQuiet = quiet
        waited = 0
        // report replaces dropMs and insertMs at each window close, so an unspent budget is
        // overwritten, not added to.
        return if (dropMs > 0) { dropMs -= 10; dropped++; DROP } else { insertMs -= 10; inserted++; INSERT }
    }
}
