/*
 * Reports current and maximum clock speeds in MHz from sysfs cpufreq files, for the big cores
 * found by CpuPin or, when there are none, for every core. Failed reads show as "?" in the text
 * line and are skipped in bigNow.
 */
package com.ixvirel.calredor

import java.io.File

object CpuFreq {
    /**
     * Computed once; an exception or empty list falls back to cores 0 until availableProcessors.
     */
    private val cores: List<Int> by lazy {
        runCatching { CpuPin.bigCores() }.getOrDefault(emptyList())
            .ifEmpty { (0 until Runtime.getRuntime().availableProcessors()).toList() }
            .sorted()
    }

    private fun readFreqMhz(path: String): Long? = runCatching {
        // sysfs reports kHz; integer division by 1000 gives MHz.
        File(path).readText().trim().toLongOrNull()?.div(1000)
    }.getOrNull()

    fun bigLine(): String = runCatching {
        group(cores.map { c ->
            c to "${readFreqMhz("/sys/devices/system/cpu/cpu$c/cpufreq/scaling_cur_freq") ?: "?"}" +
                "/${readFreqMhz("/sys/devices/system/cpu/cpu$c/cpufreq/scaling_max_freq") ?: "?"}"
        })
    }.getOrDefault("?")

    /**
     * Picks the core with the highest current MHz and pairs it with its ratio to cpuinfo_max_freq,
     * e.g. 2400 of 3000 gives (2400, 0.8); null when no core reads.
     */
    fun bigNow(): Pair<Int, Float>? = runCatching {
        var best: Pair<Int, Float>? = null
        for (c in cores) {
            val cur = readFreqMhz("/sys/devices/system/cpu/cpu$c/cpufreq/scaling_cur_freq") ?: continue
            val mx = readFreqMhz("/sys/devices/system/cpu/cpu$c/cpufreq/cpuinfo_max_freq") ?: continue
            if (mx > 0 && (best == null || cur > best.first)) best = cur.toInt() to cur.toFloat() / mx
        }
        best
    }.getOrNull()

    /** Joins consecutive cpus with equal values into ranges, e.g. "cpu4-6 a cpu7 b". */
    internal fun group(vals: List<Pair<Int, String>>): String {
        if (vals.isEmpty()) return "?"
        val out = ArrayList<String>()
        var i = 0
        while (i < vals.size) {
            var j = i
            // Extends the run while the next entry has equal text and the next cpu number; cpus 4,
            // 5, 7 with equal text give cpu4-5 and cpu7.
            while (j + 1 < vals.size && vals[j + 1].second == vals[i].second &&
                vals[j + 1].first == vals[j].first + 1
            ) j++
            out += if (i == j) "cpu${vals[i].first} ${vals[i].second}"
            else "cpu${vals[i].first}-${vals[j].first} ${vals[i].second}"
            i = j + 1
        }
        return out.joinToString(" ")
    }
}
