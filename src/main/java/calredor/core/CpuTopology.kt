/*
 * Turns sysfs-style CPU text, read through a callback, into CPU pools for each CpuPolicy.
 * readCpuTopology finds the online and allowed sets, gathers per-policy frequencies and builds a
 * CpuCore for each CPU. CpuTopology then weights the allowed cores by capacity or frequency, ranks
 * them, and derives a fast set and a staged fast/bulk split that pools hands out.
 */
package calredor.core

import kotlin.math.roundToInt

class CpuTopology(
    online: Set<Int>?, allowedByKernel: Set<Int>?, cores: List<CpuCore>
) {
    /**
     * Online kernel-allowed CPUs, sorted, or all kernel-allowed CPUs when online is unknown.
     */
    val allowed = (allowedByKernel ?: emptySet()).filter { online == null || it in online }.sorted()
    private val cpu = cores.filter { it.id in allowed }.sortedBy { it.id }
    /**
     * Weights are built only when every allowed CPU has one core entry; otherwise only SYSTEM is
     * supported.
     */
    private val complete = online != null &&
        allowed.isNotEmpty() &&
        cpu.map { it.id } == allowed
    private val byCluster = cores
        .filter { it.cluster != null && online != null && it.id in online }
        .groupBy { it.cluster }
    /**
     * Each allowed core takes its own positive value, or else the single distinct positive value
     * of its cluster peers; peers at 512 and 1024, or a core with no cluster, make the whole map
     * null.
     */
    private fun values(select: (CpuCore) -> Long?): Map<Int, Long>? {
        val result = linkedMapOf<Int, Long>()
        for (core in cpu) {
            val value = select(core)?.takeIf { it > 0 } ?: byCluster[core.cluster]
                ?.mapNotNull(select)?.filter { it > 0 }?.distinct()?.singleOrNull() ?: return null
            result[core.id] = value
        }
        return result
    }

    private val capacity = if (complete) values { it.capacity } else null
    /**
     * Capacities summed and divided by the largest, rounded and kept in 1..allowed.size: four
     * cores at 512 plus four at 1024 give 6144/1024 = 6.
     */
    val capacityBudget = capacity?.values?.let { values ->
        val sum = values.sumOf { it.toDouble() }
        val maximum = values.max().toDouble()
        (sum / maximum).roundToInt().coerceIn(1, allowed.size)
    }
    /**
     * Capacity is used only when it varies across cores; otherwise maximum frequency, then uniform
     * capacity, or nothing.
     */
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
     * The drop search starts at index 2, so a non-empty fast set has at least two cores; with
     * weights 1024,1024,512,512 the first two are fast.
     */
    val fast = fastCount?.let(ranked::take).orEmpty()
    /**
     * A core joins fast only while the fast total is below the bulk total, so the top core goes to
     * bulk; weights 1024,1024,512,512 give bulk 1st and 3rd, and fast 2nd and 4th.
     */
    private val staged = run {
        var fastReference = 0.0
        var rest = 0.0
        val fast = mutableListOf<Int>()
        val bulk = mutableListOf<Int>()
        for (core in ranked) {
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

/** Formats the ONNX Runtime native affinity string so CPU 0 becomes ORT CPU 1. */
fun ortWorkerAffinity(policy: CpuPolicy, mask: Set<Int>, threads: Int): String? {
    // Returns null for SYSTEM, a single thread, an empty mask or IDs outside 0..1023; otherwise
    // one copy per thread after the first, e.g. {0,2} with 3 threads gives "1,3;1,3".
    if (policy == CpuPolicy.SYSTEM || threads <= 1 || mask.isEmpty() || mask.any { it !in 0..1023 }) return null
    val oneBasedMask = mask.sorted().joinToString(",") { (it + 1).toString() }
    return List(threads - 1) { oneBasedMask }.joinToString(";")
}

/** Parses a kernel CPU list; null means the file or syntax is unavailable. */
fun parseCpus(value: String?): Set<Int>? {
    if (value.isNullOrBlank()) return null
    val cpus = sortedSetOf<Int>()
    // For example, "0-3,6" gives {0,1,2,3,6}; one bad segment, such as an empty one or "3-1",
    // makes the whole result null.
    for (segment in Regex(",").split(value.trim())) {
        val ends = segment.split(*charArrayOf('-'))
        val start = ends.first().toIntOrNull() ?: return null
        val end = ends.last().toIntOrNull() ?: return null
        // Reject IDs outside 0..1023 before building the range.
        if (ends.size > 2 || start !in 0..1023 || start > end || end !in 0..1023) return null
        cpus += start..end
    }
    return cpus
}

/** Parses field 22 of a task stat line; null when it is missing or not a number. */
fun taskStartTick(stat: String?): Long? =
    stat?.substringAfterLast(") ", "")
        ?.split(*charArrayOf(' '), limit = 21)
        ?.getOrNull(19)
        ?.toLongOrNull()

/** Reads the sysfs topology, omitting capacity or frequency when the platform does not expose it. */
fun readCpuTopology(
    procAllowed: Set<Int>?,
    policyNames: List<String>,
    read: (String) -> String?,
    activeAffinity: () -> Set<Int>?
): CpuTopology {
    val parsedOnline = parseCpus(read("online"))
    // The active affinity is read only when online or the process set is unknown; an empty
    // affinity counts as unknown.
    val affinity = if (parsedOnline == null || procAllowed == null) activeAffinity()?.takeIf { it.isNotEmpty() } else null
    val online = parsedOnline ?: affinity
    // With both known, the process set is narrowed to the affinity; a missing process set is
    // replaced by it.
    val allowed = when {
        affinity != null && procAllowed != null -> procAllowed intersect affinity
        procAllowed == null -> affinity
        else -> procAllowed
    }
    if (online.isNullOrEmpty() || allowed.isNullOrEmpty()) return CpuTopology(online, allowed, emptyList())
    // Maps each CPU to a (policy name, maximum kHz) pair for each policyN that lists it, so a CPU
    // in two policies gets two entries.
    val cpuFacts = policyNames
        .filter { it.matches(Regex("""policy\d+""")) }
        .flatMap { policy ->
            val base = "cpufreq/$policy"
            val cpus = relatedCpus(read, base) ?: return@flatMap emptyList()
            val facts = policy to maxFreqKhz(read, base)
            cpus.map { it to facts }
        }
        .groupBy({ it.first }, { it.second })
    val cores = (online intersect allowed).map { cpu -> buildCore(cpuFacts, read, cpu) }.toMutableList()
    // A clustered core missing capacity or frequency pulls in online disallowed CPUs, which serve
    // only as cluster peers because CpuTopology keeps just the allowed CPUs.
    val clusterCapacityHidden = cores.any { it.cluster != null && (it.capacity == null || it.maxKhz == null) }
    if (clusterCapacityHidden) {
        (online - allowed).forEach { cpu -> cores += buildCore(cpuFacts, read, cpu) }
    }
    return CpuTopology(online, allowed, cores)
}

private fun relatedCpus(read: (String) -> String?, base: String): Set<Int>? =
    parseCpus(read("$base/related_cpus")) ?: parseCpus(read("$base/affected_cpus"))

/** Returns a valid maximum core frequency, or null when the platform exports no usable value. */
private fun maxFreqKhz(read: (String) -> String?, base: String): Long? {
    // Uses cpuinfo_max_freq when it is positive; otherwise the largest available frequency, and
    // any bad entry gives null.
    read("$base/cpuinfo_max_freq")?.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
    return read("$base/scaling_available_frequencies")
        ?.trim()
        ?.split(Regex("\\s+"))
        ?.map { it.toLongOrNull()?.takeIf { frequency -> frequency > 0L } ?: return null }
        ?.maxOrNull()
}

private fun buildCore(
    policyFacts: Map<Int, List<Pair<String, Long?>>>,
    read: (String) -> String?,
    cpu: Int
): CpuCore {
    val base = "cpu$cpu"
    // A CPU in exactly one policy takes that policy's name and frequency; otherwise its cluster is
    // its own related CPU list, e.g. "0,1,2,3".
    val frequencyFact = policyFacts[cpu]?.singleOrNull()
    val cluster = frequencyFact?.first ?: relatedCpus(read, base)?.takeIf { cpu in it }?.sorted()
        ?.joinToString(",")
    // Falls back to package/cluster ids only when no cluster CPU list is exported.
    val finerCluster = parseCpus(read("$base/topology/cluster_cpus_list"))?.takeIf { cpu in it }
        ?.sorted()
        ?.joinToString(",")
        ?: run {
            val packageId = read("$base/topology/physical_package_id")?.toIntOrNull()
            val clusterId = read("$base/topology/cluster_id")?.toIntOrNull()
            if (packageId != null && packageId >= 0 && clusterId != null && clusterId >= 0) "$packageId/$clusterId" else null
        }
    // The cluster label reads "finer@coarse", e.g. "0,1,2,3@policy0", and is null when both parts
    // are missing.
    return CpuCore(
        id = cpu,
        capacity = read("$base/cpu_capacity")?.toLongOrNull()?.takeIf { it > 0 },
        maxKhz = frequencyFact?.second ?: maxFreqKhz(read, base),
        cluster = listOfNotNull(finerCluster, cluster).joinToString("@").ifEmpty { null }
    )
}

fun isMediaTekPlatform(vararg ids: String?): Boolean =
    ids.filterNotNull().any {
        // Trims and lowercases first, so " MT12x " matches.
        val value = it.trim().lowercase()
        value.startsWith("mediatek") || value.startsWith("dimensity") || value.matches(Regex("mt\\d+.*"))
    }
