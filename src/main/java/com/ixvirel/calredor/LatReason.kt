/*
 * Reason codes grouped per line by the item prefix they explain; one LatFinding can carry several
 * of them together.
 */
package com.ixvirel.calredor

/** 诊断发现的具体原因。 */
enum class LatReason {
    CHIP_HIGH, CHIP_LOWER, CHIP_OTHER, CHIP_UNKNOWN_OK, CHIP_UNKNOWN_SLOW, CHIP_UNKNOWN,
    THERMAL_OK, THERMAL_HOT, THERMAL_NA,
    POWER_OK, POWER_SAVE, BATTERY_LOW, BATTERY_OPT_ON,
    MEM_OK, MEM_LOW,
    CPU_OK, CPU_BUSY, CPU_PROC_ONLY,
    RT_NO_DATA, RT_BUFFER, RT_MARGIN, RT_LIMIT, RT_OK,
    OUT_BT, OUT_BT_SCO, OUT_OK,
    BG_NO_DATA, BG_SIMILAR, BG_WORSE
}
