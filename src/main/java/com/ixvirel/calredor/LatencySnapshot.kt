package com.ixvirel.calredor

/**
 * Immutable snapshot of the latency benchmark state.
 */
data class LatencySnapshot(
    // Device / SoC identity.
    val socManufacturer: String? = null,
    val socModel: String? = null,
    val hardware: String? = null,
    val board: String? = null,
    // Thermal / power.
    val thermalStatus: Int = -1,              // -1 when unknown
    val thermalHeadroom: Float? = null,
    val cpuTempC: Float? = null,
    val batteryTempC: Float? = null,
    val freqCapRatio: Float? = null,
    val freqCurRatio: Float? = null,
    val batteryPct: Int? = null,
    val charging: Boolean? = null,
    val powerSave: Boolean? = null,
    val ignoringBatteryOpt: Boolean? = null,  // exempt from battery optimizations
    val availMemMb: Long? = null,
    val totalMemMb: Long? = null,
    val lowMemory: Boolean? = null,
    val memThresholdMb: Long? = null,
    val procPssMb: Long? = null,
    // CPU usage of this process and of the whole system.
    val procCpuPct: Float? = null,
    val sysCpuPct: Float? = null,
    // Live pipeline state.
    val live: Boolean = false,
    val tierSetting: Int = 0,
    val blockMs: Int = 0,
    val backend: String = "",
    val rtf: Float? = null,
    val latencyMs: Long? = null,
    val recentDrops: Long = 0L,
    val output: LatOutput = LatOutput.UNKNOWN,
    // Slow-app attribution: foreground/background phase stats and the suspected slow app.
    val fg: PhaseStats? = null,
    val bg: PhaseStats? = null,
    val slowApp: SlowAppInfo? = null,
)
