package com.ixvirel.calredor.inject

// 一次测试的"目标窗口"。
data class TargetWindow(
    val pkg: String,
    val durMs: Long,        // 本窗累计时长
    val blocks: Long,       // 块数
    val drops: Long,        // 丢块数
    val gated: Long,
    val under: Long,        // 下溢（窗内）
    val featP50: Long,
    val synP50: Long,
    val blockMs: Int,
    val bigMhz: Int,
    val bigRatio: Float,
    val fg: String,
    val sched27: Boolean
) {
    // 丢块率%（drops/(blocks+drops)）
    val dropPct: Int get() =
        if (blocks + drops <= 0) 0 else (100 * drops / (blocks + drops)).toInt()
}
