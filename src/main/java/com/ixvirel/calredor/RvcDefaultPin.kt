package com.ixvirel.calredor

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Default RVC affinity policy: decides whether to pin to big cores and how to size the
 * feature/synthesis thread counts for them.
 */
object RvcDefaultPin {

    data class Plan(val cores: List<Int>, val reason: String) {
        val pinned: Boolean get() = cores.isNotEmpty()
    }

    data class Threads(val feat: Int, val syn: Int, val serial: Boolean)

    /**
     * Checks run in order and the first match gives the reason. bigCores is only called once every
     * gate has passed.
     */
    fun plan(
        mediaTek: Boolean,
        measured: Boolean,
        pinBig: Boolean,
        shell: Boolean,
        affinityJni: Boolean,
        bigCores: () -> List<Int>
    ): Plan = when {
        measured -> Plan(emptyList(), "测速配置自带核心分配")
        mediaTek -> Plan(emptyList(), "天玑机型交系统调度")
        !pinBig -> Plan(emptyList(), "开关已关，交系统调度")
        !shell -> Plan(emptyList(), "不在 shell 注入进程")
        !affinityJni -> Plan(emptyList(), "线程亲和性接口不可用")
        else -> {
            val big = bigCores().distinct().sorted()
            // Pins only when at least two distinct cores come back.
            if (big.size >= 2) Plan(big, "绑大核") else Plan(emptyList(), "无法区分大小核或全是性能核")
        }
    }

    // Big cores ordered by descending max frequency; empty when they cannot be told apart from the rest.
    fun legacyBig(
        maxKhz: Map<Int, Long>,
        parts: Map<Int, Int>,
        littleParts: Set<Int>
    ): List<Int> {
        if (maxKhz.isEmpty()) return emptyList()
        val top = maxKhz.values.max()
        val selected = if (parts.isNotEmpty() && maxKhz.keys.all(parts::containsKey)) {
            maxKhz.filterKeys { parts[it] !in littleParts }
        } else {
            // Without part ids, only an unambiguous low-frequency step counts as little.
            // Equal-frequency designs stay unpinned.
            if (maxKhz.values.distinct().size < 2) return emptyList()
            // A core stays if it reaches 1.8 GHz or 70% of the top. With top 3_000_000 kHz,
            // 2_000_000 stays and 1_500_000 is dropped.
            maxKhz.filterValues { it >= 1_800_000L || it * 10 >= top * 7 }
        }
        // If every core was selected, nothing was told apart, so the result stays unpinned.
        return if (selected.size >= 2 && selected.size != maxKhz.size)
            selected.entries.sortedByDescending { it.value }.map { it.key }
        else emptyList()
    }

    // The default split runs serially with one thread per big core per stage when it would
    // oversubscribe the pinned cores.
    fun threads(
        feat: Int,
        syn: Int,
        defaultFeat: Int,
        defaultSyn: Int,
        big: Int
    ): Threads = if (feat == defaultFeat && syn == defaultSyn) {
        // Example: default 3+3 on 4 big cores gives 6 > 5, so it becomes 4+4 serial.
        if (big >= 2 && feat + syn > big + 1) Threads(big, big, true)
        else Threads(feat, syn, false)
    } else {
        // A custom split that exceeds big + 1 threads is scaled down to big + 1, keeping its ratio
        // with the feature stage within 1..big.
        if (big >= 2 && feat + syn > big + 1) {
            // Example: feat 6, syn 2, big 4 gives 5*6/8 = 3.75, which rounds to 4, leaving syn 1.
            // The upper bound big keeps syn at least 1.
            val newFeat = (((big + 1).toFloat() * feat / (feat + syn)).roundToInt()).coerceIn(1, big)
            Threads(newFeat, big + 1 - newFeat, false)
        } else Threads(feat, syn, false)
    }

    // Baseline thread sizing for calibration; only applies when the plan is pinned to exactly the
    // given fast cores. Each stage is bounded to 1..8 threads.
    fun calBaseline(
        plan: Plan,
        fast: List<Int>,
        feat: Int,
        syn: Int,
        defaultFeat: Int,
        defaultSyn: Int
    ): Threads? = if (plan.pinned && plan.cores.toSet() == fast.toSet()) {
        val sized = threads(feat, syn, defaultFeat, defaultSyn, plan.cores.size)
        Threads(sized.feat.coerceIn(1, 8), sized.syn.coerceIn(1, 8), sized.serial)
    } else null

    /**
     * Serial stages add up, while overlapped stages cost only the slower one.
     */
    fun benchCost(featMs: Int, synMs: Int, serial: Boolean): Int = if (serial) featMs + synMs else max(featMs, synMs)

    // Cost is compared before sum; each field has a 5ms hysteresis.
    fun benchBetter(cost: Int, sum: Int, bestCost: Int, bestSum: Int): Boolean = cost < bestCost - 5 || (cost <= bestCost + 5 && sum < bestSum - 5)
}
