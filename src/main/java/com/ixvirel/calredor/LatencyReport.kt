package com.ixvirel.calredor

/** 一次延迟评估的结论 */
data class LatencyReport(
    val chip: ChipTier,
    val verdict: LatVerdict,
    val findings: List<LatFinding>,
    val tips: List<LatTip>,
    /** 后台是否明显劣于前台 */
    val bgWorse: Boolean,
    val fasterTier: Int,
)
