package calredor.core

import kotlin.math.roundToInt

class CpuTopology(
    online: Set<Int>?, allowedByKernel: Set<Int>?, cores: List<CpuCore>
) {
    val allowed = (allowedByKernel ?: emptySet()).filter { online == null || it in online }.sorted()
    private val cpu = cores.filter { it.id in allowed }.sortedBy { it.id }
    /**
     * Derived pools need online info and a core entry for every allowed CPU.
     */
    private val complete = online != null &&
        allowed.isNotEmpty() &&
        cpu.map { it.id } == allowed
    private val byCluster = cores
        .filter { it.cluster != null && online != null && it.id in online }
        .groupBy { it.cluster }
    private fun values(select: (CpuCore) -> Long?): Map<Int, Long>? {
        val result = linkedMapOf<Int, Long>()
        for (core in cpu) {
            // Non-positive values count as missing; online cluster peers fill in only if they
            // share one positive value.
            val value = select(core)?.takeIf { it > 0 } ?: byCluster[core.cluster]
                ?.mapNotNull(select)?.filter { it > 0 }?.distinct()?.singleOrNull() ?: return null
            result[core.id] = value
        }
        return result
    }

    private val capacity = if (complete) values { it.capacity } else null
    /**
     * E.g. capacities 1024, 1024, 512, 512 give 3072 / 1024 = 3 cores' worth.
     */
    val capacityBudget = capacity?.values?.let { values ->
        val sum = values.sumOf { it.toDouble() }
        val maximum = values.max().toDouble()
        (sum / maximum).roundToInt().coerceIn(1, allowed.size)
    }
    private val weights = if (!complete) emptyMap() else capacity
        ?.takeIf { it.values.distinct().size > 1 }
        ?: values { it.maxKhz }
        ?: capacity.orEmpty()
    private val ranked = weights.keys.sortedWith(compareByDescending<Int> { weights.getValue(it) }
        .thenBy { it })
    // The fast set ends at the largest weight drop between neighbouring ranked cores
    private val fastCount = (2 until ranked.size)
        .filter { weights.getValue(ranked[it - 1]) > weights.getValue(ranked[it]) }
        .maxByOrNull { weights.getValue(ranked[it - 1]).toDouble() / weights.getValue(ranked[it]) }
    /**
     * Splits start at index 2, so fast holds at least two cores; equal drops keep the earliest.
     */
    val fast = fastCount?.let(ranked::take).orEmpty()
    private val staged = run {
        var fastReference = 0.0
        var rest = 0.0
        val fast = mutableListOf<Int>()
        val bulk = mutableListOf<Int>()
        for (core in ranked) {
            // The fastest core lands in bulk; later cores join fast while its sum trails, e.g.
            // weights 4, 2, 2 give fast [2, 2] and bulk [4].
            if (fastReference < rest) {
                fast.add(core)
                fastReference += weights.getValue(core)
            } else {
                bulk.add(core)
                rest += weights.getValue(core)
            }
        }
        fast to bulk
    }
    val key = "on=${online?.sorted()};allowed=$allowed;cpu=${cpu.joinToString("/") { "${it.id}:${it.maxKhz}:${it.cluster}" }};fast=${fast.sorted()};staged=${staged.first.sorted()}/${staged.second.sorted()}"

    fun supports(policy: CpuPolicy) = when (policy) {
        CpuPolicy.SYSTEM -> true
        CpuPolicy.FAST -> fast.isNotEmpty()
        CpuPolicy.STAGED -> staged.first.isNotEmpty() && staged.second.isNotEmpty()
    }

    fun pools(policy: CpuPolicy): Pair<List<Int>, List<Int>> {
        if (!supports(policy) || policy == CpuPolicy.SYSTEM) return allowed to allowed
        if (policy == CpuPolicy.FAST) return fast to fast
        return staged
    }
}
