package com.ixvirel.calredor

/**
 * 实时延迟/过热评估的规则与经验阈值。
 */
object LatencyRules {

    /** live 处理因子 RTF 的流畅线 */
    const val FLUENT_RTF_MAX = 0.85f

    /** 未识别 chip 的保守默认线 */
    const val RTF_UNKNOWN_CHIP = 0.85f

    /** live 端到端延迟的门槛(ms) */
    const val TARGET_LATENCY_MS = 1000L

    /** 阶段统计所需的最少样本数 */
    const val PHASE_MIN_SAMPLES = 20
    /** 运行近况窗口(ms):取此时长内累计的丢弃量 */
    const val RECENT_WINDOW_MS = 30_000L

    /**
     * BAD is above WARN here, so a higher value is worse.
     */
    const val BATT_TEMP_WARN = 38f
    const val BATT_TEMP_BAD = 42f
    const val BATT_LOW_PCT = 20

    const val THERMAL_WARN = 1 // PowerManager THERMAL_STATUS_LIGHT
    const val THERMAL_THROTTLE = 2 // MODERATE
    const val THERMAL_BAD = 3 // SEVERE

    const val CPU_TEMP_WARN = 95.0f

    /**
     * BAD is below WARN here, so a lower ratio is worse.
     */
    const val FREQ_CAP_WARN = 0.85f
    const val FREQ_CAP_BAD = 0.6f

    const val SYS_CPU_WARN = 65f
    const val SYS_CPU_BAD = 85f

    /**
     * Lower is worse here as well, since BAD is below WARN.
     */
    const val MEM_WARN = 0.25f
    const val MEM_BAD = 0.15f

    /**
     * Higher is worse here, with BAD reaching 1.0.
     */
    const val HEADROOM_WARN = 0.90f
    const val HEADROOM_BAD = 1.0f

    /** 判“实时”的 RTF 线 */
    const val RTF_LIMIT = 0.9f
    /** RTF 分档边界 */
    const val RTF_BUFFER_BOUND = 0.7f

    /** 后台比前台慢 ≥1.2× 且差值 ≥150ms 视为后台更差 */
    const val BG_WORSE_RTF_RATIO = 1.2f
    const val BG_WORSE_MS = 150L
}
