package com.ixvirel.calredor

/** 相位处理统计快照。 */
data class PhaseStats(
    val samples: Int,
    val latencyMs: Long,
    val rtf: Float,
    val drops: Long,
    val under: Long,
)
