package com.ixvirel.calredor

import android.os.Build

import java.io.File
import java.util.concurrent.ExecutionException

/**
 * Runs [wait] until it completes, retrying across interrupts and restoring the
 * interrupt flag afterwards; an [ExecutionException] is unwrapped to its cause.
 */
fun <T> awaitNativeWork(wait: () -> T): T {
    var interrupted = false
    try {
        while (true) {
            try {
                return wait()
            } catch (e: InterruptedException) {
                // The interrupt is noted and the wait retried, so the work is never abandoned. The
                // flag is restored in finally.
                interrupted = true
            } catch (e: ExecutionException) {
                // Falls back to the wrapper itself when there is no cause.
                throw e.cause ?: e
            }
        }
    } finally {
        if (interrupted) Thread.currentThread().interrupt()
    }
}

/** 大核与芯片厂商：读 sysfs 与 Build。 */
object CpuPin {
    /** 高通平台（SoC 厂商 QTI，或硬件名 qcom） */
    val qualcomm: Boolean by lazy {
        val soc = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER else null
        soc.equals("QTI", true) || listOfNotNull(soc, Build.HARDWARE).any { it.contains("qcom", true) || it.contains("qualcomm", true) }
    }

    /**
     * 大核：cpuinfo_max_freq 高于最低一档的核（按编号排）。
     * 各核同频或频率读不到时为空，调用方退回全部核。
     */
    fun bigCores(): List<Int> {
        val max = File("/sys/devices/system/cpu").listFiles { f -> f.name.matches(Regex("cpu\\d+")) }.orEmpty()
            .mapNotNull { d ->
                runCatching { File(d, "cpufreq/cpuinfo_max_freq").readText().trim().toLong() }.getOrNull()
                    ?.let { d.name.removePrefix("cpu").toInt() to it }
            }
        val low = max.minOfOrNull { it.second } ?: return emptyList()
        return max.filter { it.second > low }.map { it.first }.sorted()
    }
}
