package com.ixvirel.calredor

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import calredor.core.CpuPolicy

/**
 * One lock object per absolute target path; entries are never removed.
 */
private val atomicLocks = ConcurrentHashMap<String, Any>()
private val sweptDirs = ConcurrentHashMap.newKeySet<String>()

fun writeAtomic(target: File, write: (File) -> Unit) {
    val path = target.absoluteFile.toPath()
    val dir = path.parent
    Files.createDirectories(dir)
    sweepAtomicLeftovers(dir.toFile())
    // Writers to the same target share one ".part" name, so they must be serialized within the
    // process.
    synchronized(atomicLocks.computeIfAbsent(path.toString()) { Any() }) {
        val part = path.resolveSibling("${path.fileName}.part")
        Files.deleteIfExists(part); Files.createFile(part)
        try {
            write(part.toFile())
            // Readers see the whole old file or the whole new one. After a successful move the
            // delete below does nothing.
            Files.move(part, path, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(part) }
    }
}

/** 扩展写法：`file.writeAtomic { tmp -> … }`，同上。 */
@JvmName("writeAtomicTo")
fun File.writeAtomic(write: (File) -> Unit) = writeAtomic(this, write)

// Removes stale writeAtomic temp files (<target>.part) older than ten minutes, once per directory.
fun sweepAtomicLeftovers(dir: File): Int {
    if (!sweptDirs.add(dir.absolutePath)) return 0
    // 600,000 ms is ten minutes. Newer temp files are kept, since they may still be in use.
    val counted = System.currentTimeMillis() - 600_000L
    val deleted = listOf(dir, File(dir, ".ortcache")).sumOf { root ->
        root.listFiles()?.count {
            // The delete is checked last, so only matching files are removed and only successful
            // deletes are counted.
            it.isFile && it.name.endsWith(".part") &&
                it.lastModified() < counted && it.delete()
        } ?: 0
    }
    // A logging failure must not fail the write that triggered the sweep.
    if (deleted > 0) runCatching {
        L.i("清理原子写遗留临时文件 ${deleted} 个（${dir.name}）")
    }
    return deleted
}

/*
 * Runs RVC performance calibration. It builds anchor profiles for each model and quick-tests them.
 * From those quick results it derives thread-configuration alternatives, picks up to five
 * finalists (plus an optional baseline) for a replay test, and chooses the winner by mixer
 * backlog, jitter and throughput. run follows a fixed order: anchors, block-mismatch retries,
 * baseline, alternatives, replay, then re-confirmation of cached winners. Every later choice reads
 * the insertion-ordered quick map, and an optional progress store supplies earlier results so an
 * interrupted run resumes.
 */
/** RVC 性能桩的逐候选采集、断点续跑与最终选优策略。 */
object RvcTuning {
    const val MIXER_TARGET_MS = 1500L

    /**
     * quickCount is the number of profiles that produced a quick result; replay maps each replayed
     * profile to its result.
     */
    data class Measurements(
        val quickCount: Int,
        val replay: Map<RvcProfile, RvcReplay>
    )

    /**
     * feat is half of n and syn is the rest, each clamped to 1..8. For example, n=8 gives 4/4, and
     * n=20 gives 8/8, which is fewer than n. For n=1, syn is clamped up from 0 to 1, so the total
     * exceeds n.
     */
    private fun balanced(n: Int): Pair<Int, Int> {
        val feat = (n / 2).coerceIn(1, 8)
        return feat to (n - feat).coerceIn(1, 8)
    }

    // 紧凑线程预算：约一半核心数加一，限制在 2..16。
    private fun compactBudget(cores: Int): Int = (cores / 2 + 1).coerceIn(2, 16)

    /** 各模型的锚点配置，每个 (块大小, 后端) 组先取一个，去重后最多 10 个。 */
    fun anchors(models: List<String>, neon: Boolean, cores: Int): List<RvcProfile> {
        val (feat, syn) = balanced(cores)
        // groupBy on (block, backend) puts the first profile of every group ahead of all later
        // duplicates. This means take(10) covers each block/backend pair before adding a second
        // model's copy of the same pair.
        val all = models.flatMap { model ->
            val isComp = model.endsWith("_compat.onnx")
            // Compat models try 300, 500 and 250 ms. Models containing "_b50_" try only 500 ms.
            // All others try 300 and 250 ms.
            val blocks = when {
                isComp -> listOf(300, 500, 250)
                model.contains("_b50_") -> listOf(500)
                else -> listOf(300, 250)
            }
            // 兼容模型只测 ORT。
            blocks.flatMap { block ->
                buildList {
                    add(RvcProfile(model, block, "ORT", feat, syn, false, CpuPolicy.SYSTEM))
                    if (neon && !isComp) add(RvcProfile(model, block, "NEON", feat, syn, false, CpuPolicy.SYSTEM))
                }
            }
        }.groupBy { it.blockMs to it.backend }.values.run { map { it.first() } + flatMap { it.drop(1) } }.distinct()
            .take(10)
        return all
    }

    /** 快测负载。 */
    private fun loadOf(measured: Map<RvcProfile, RvcQuick>, p: RvcProfile): Double =
        measured.getValue(p).load(p)

    /** 快测排序：负载 ≤ 0.85 的在前并按块大小升序，其余按负载升序，最后按负载。 */
    private fun quickOrder(measured: Map<RvcProfile, RvcQuick>): List<RvcProfile> =
        measured.keys.sortedWith(
            compareBy<RvcProfile> { loadOf(measured, it) > 0.85 }
                .thenBy { if (loadOf(measured, it) > 0.85) loadOf(measured, it) else it.blockMs.toDouble() }
                .thenBy { loadOf(measured, it) })

    /** 比最宽块更短的 NEON 配置；其中有 300 ms 块时只留 300 ms 块。 */
    private fun shortNeon(order: List<RvcProfile>, widest: Int) =
        order.filter { it.backend == "NEON" && it.blockMs < widest }.let { all ->
            all.filter { it.blockMs == 300 }.ifEmpty { all }
        }

    // 按快测的 feat/syn 耗时比例把线程预算分给两段。
    private fun reducedThreads(
        tocBudget: Int,
        measured: Map<RvcProfile, RvcQuick>,
        p: RvcProfile,
        budget: Int = tocBudget
    ): RvcProfile {
        // getValue throws for an unmeasured profile, so p must be a key of measured.
        val quick = measured.getValue(p)
        // For example, with budget 5, featMs 30 and synMs 70: 5×0.3=1.5 rounds to 2, giving feat 2
        // and syn 3. The clamp keeps both stages within 1..8, so budget must be at least 2 for the
        // range to be non-empty. Both callers meet this: the compact budget is at least 2, and the
        // capacity budget is checked to be at least 2.
        val feat = (budget * (quick.featMs / (quick.featMs.toDouble() + quick.synMs))).roundToInt()
            .coerceIn(maxOf(1, budget - 8), minOf(8, budget - 1))
        return p.copy(featThreads = feat, synThreads = budget - feat)
    }

    /** 根据首轮快测结果派生的线程配置候选，排除已测过的，最多 10 个。 */
    fun alternatives(
        measured: Map<RvcProfile, RvcQuick>,
        cores: Int,
        fast: Int,
        staged: Pair<Int, Int>?,
        capacityBudget: Int? = null
    ): List<RvcProfile> {
        val order = quickOrder(measured)
        // An empty quick map yields no alternatives.
        val lead = order.firstOrNull() ?: return emptyList()
        val wide = order.maxOf { it.blockMs }
        val shortNeon = shortNeon(order, wide)
        // 第二个基准：首名不在短块 NEON 中时取短块 NEON，否则取后端不同、再取块大小不同的最好配置。
        val shortLead = shortNeon.firstOrNull()?.takeIf { lead !in shortNeon }
            ?: order.firstOrNull { it.backend != lead.backend }
            ?: order.firstOrNull { it.blockMs != lead.blockMs }
        // For example, 8 cores give a compact budget of 5.
        val tocBudget = compactBudget(cores)
        val alts = ArrayList<RvcProfile>()
        // 最宽块 ORT 收缩到紧凑预算。
        order.firstOrNull { it.blockMs == wide && it.backend == "ORT" }
            ?.let { alts.add(reducedThreads(tocBudget, measured, it)) }
        // 已有 ORT 对照的短块 NEON，收缩后连同其 ORT 版本。
        shortNeon.firstOrNull { measured.containsKey(it.copy(backend = "ORT")) }
            ?.let { n ->
                val profile = reducedThreads(tocBudget, measured, n)
                alts.add(profile)
                // The ORT copy keeps the same reduced threads, so the two backends are compared at
                // equal thread counts.
                alts.add(profile.copy(backend = "ORT"))
            }
        // feat 与 syn 线程数互换。
        order.firstOrNull {
            // The swap is only tried on plain (non-serial, SYSTEM) profiles with unequal stages
            // whose total fits in cores.
            !it.serial && it.placement == CpuPolicy.SYSTEM &&
                it.featThreads != it.synThreads && it.featThreads + it.synThreads <= cores
        }?.let { alts.add(it.copy(featThreads = it.synThreads, synThreads = it.featThreads)) }
        // 指定容量预算下的收缩配置，优先 300 ms 块。
        capacityBudget
            ?.takeIf { it in 2 until cores }
            ?.let { budget ->
                val open = order.filter { !it.serial && it.placement == CpuPolicy.SYSTEM }
                (open.firstOrNull { it.blockMs == 300 } ?: open.firstOrNull())
                    ?.let { p -> alts.add(reducedThreads(tocBudget, measured, p, budget.coerceAtMost(16))) }
            }
        // level 0 is the quick-test leader and level 1 is the second benchmark; listOfNotNull
        // drops a missing shortLead.
        for ((level, base) in listOfNotNull(lead, shortLead).withIndex()) {
            val serialCores = cores.coerceIn(1, 8)
            alts.add(base.copy(featThreads = serialCores, synThreads = serialCores, serial = true))
            val degraded = reducedThreads(tocBudget, measured, base)
            alts.add(degraded)
            // 紧凑预算的平衡分法；与收缩结果的 feat 相同时改用另一半。
            val (featHalf, synHalf) = balanced(tocBudget)
            val feat = if (degraded.featThreads == featHalf) synHalf else featHalf
            if (feat != degraded.featThreads) alts.add(base.copy(featThreads = feat, synThreads = tocBudget - feat))
            if (fast > 0) {
                val (featBand, synBand) = balanced(fast)
                // The FAST balanced split is always added for the leader. For the second benchmark
                // it is added only when the compact split above was skipped.
                if (level == 0 || feat == degraded.featThreads) alts.add(base.copy(featThreads = featBand, synThreads = synBand, placement = CpuPolicy.FAST))
                val band = fast.coerceAtMost(8)
                // The serial FAST variant is always added for the second benchmark, and for the
                // leader only when the compact split was skipped.
                if (level > 0 || feat == degraded.featThreads) alts.add(base.copy(featThreads = band, synThreads = band, serial = true, placement = CpuPolicy.FAST))
            }
            // A staged variant is added only when both stage counts are positive, and each count
            // is capped at 8.
            if (staged != null && staged.first > 0 && staged.second > 0) {
                alts.add(base.copy(
                    featThreads = staged.first.coerceAtMost(8),
                    synThreads = staged.second.coerceAtMost(8),
                    placement = CpuPolicy.STAGED))
            }
        }
        // The order of the adds above sets priority. Duplicates and already-measured profiles are
        // dropped before the cap of 10.
        return alts.distinct().filter { it !in measured }.take(10)
    }

    /** 快测首名按默认绑核线程配置（FAST）的基准；没有默认配置时为 null。 */
    fun baseline(measured: Map<RvcProfile, RvcQuick>, defaultPin: RvcDefaultPin.Threads?): RvcProfile? {
        if (defaultPin == null) return null
        // This is the leader's block and backend with the default pin's threads and serial flag,
        // on FAST placement.
        return quickOrder(measured).firstOrNull()?.copy(featThreads = defaultPin.feat, synThreads = defaultPin.syn,
            serial = defaultPin.serial, placement = CpuPolicy.FAST)
    }

    /** 复测候选；基准不在其中且快测负载不超过 1 时附加在末尾。 */
    fun finalists(measured: Map<RvcProfile, RvcQuick>, cores: Int, baseline: RvcProfile? = null): List<RvcProfile> {
        val base = finalistsBase(measured, cores)
        return when {
            baseline == null || base.contains(baseline) -> base
            (measured[baseline]?.load(baseline) ?: return base) <= 1.0 -> base + baseline
            else -> base
        }
    }

    /** 快测首名、ORT 对照、短块 NEON 及其 ORT 版本、紧凑预算配置，再按多样性补足到最多 5 个。 */
    private fun finalistsBase(measured: Map<RvcProfile, RvcQuick>, cores: Int): List<RvcProfile> {
        val order = quickOrder(measured)
        val lead = order.firstOrNull() ?: return emptyList()
        val wide = order.maxOf { it.blockMs }
        // 首名已是最宽块时对照取更短的块，否则取最宽块。
        val next = if (lead.blockMs == wide) order.firstOrNull { it.blockMs < wide }?.blockMs else wide
        // picks holds plain ORT profiles: SYSTEM placement and not serial.
        val picks = order.filter { it.backend == "ORT" && it.placement == CpuPolicy.SYSTEM && !it.serial }
        val chosen = linkedSetOf(lead)
        val tOH = compactBudget(cores)
        // The widest-block ORT within the compact budget is considered only when the leader is not
        // the widest. Otherwise the comparison falls back to any ORT pick, then any profile, at
        // the next block size.
        val orthodox = picks.firstOrNull { it.blockMs == wide && it.featThreads + it.synThreads <= tOH }
            ?.takeIf { next == wide }
            ?: picks.firstOrNull { it.blockMs == next }
            ?: order.firstOrNull { it.blockMs == next }
        orthodox?.let { chosen.add(it) }
        // This guarantees at least one plain ORT profile among the finalists.
        if (chosen.none { it in picks }) picks.firstOrNull()?.let { chosen.add(it) }
        val compact = order.filter {
            it.placement == CpuPolicy.SYSTEM && !it.serial && it.featThreads + it.synThreads <= tOH
        }
        val shortNeon = shortNeon(order, wide)
        // 紧凑且负载不超过 1、ORT 版本负载也不超过 1 的短块 NEON，连同其 ORT 版本。
        shortNeon.firstOrNull { n ->
            val ort = n.copy(backend = "ORT")
            n in compact && loadOf(measured, n) <= 1.0 && measured[ort]?.let { it.load(ort) <= 1.0 } == true
        }?.let { n ->
            chosen.add(n); chosen.add(n.copy(backend = "ORT")) }
        val reduced = compact.firstOrNull { it.blockMs == lead.blockMs }
        // This ensures one compact profile at the leader's block size, falling back to any compact
        // profile when none exists at that block.
        if (chosen.size < 5 && chosen.none { it in compact && it.blockMs == lead.blockMs }) {
            (reduced ?: compact.firstOrNull())?.let { chosen.add(it) }
        }
        // The loop always ends. Every chosen profile comes from order, so the remaining pool is
        // non-empty while chosen is smaller than order. The short-NEON branch only runs while none
        // of its profiles has been chosen yet.
        while (chosen.size < minOf(5, order.size)) {
            // 还没有短块 NEON 时先从短块 NEON 中补。
            val useShort = shortNeon.isNotEmpty() && chosen.none { it in shortNeon }
            val letter = if (useShort) shortNeon else order.filter { it !in chosen }
            val pool = letter.filter { loadOf(measured, it) <= 1.0 }
            // If no candidate has load at most 1.0, the best-ranked candidate is taken anyway.
            // Otherwise the pick favours a new block/backend pair first. Next it favours more new
            // traits among placement, backend and serial. Last it favours the lower load, because
            // thenByDescending inside maxWith prefers smaller values.
            chosen.add(
                when {
                    pool.isEmpty() -> letter.first()
                    useShort -> pool.first()
                    else -> pool.maxWith(
                        compareBy<RvcProfile> { ch -> chosen.none { it.backend == ch.backend && it.blockMs == ch.blockMs } }
                            .thenBy { ch -> listOf(
                                chosen.none { it.placement == ch.placement }, chosen.none { it.backend == ch.backend },
                                chosen.none { it.serial == ch.serial }).count { it } }
                            .thenByDescending { loadOf(measured, it) })
                })
        }
        // The linked set keeps selection order, so the leader is always first.
        return chosen.toList()
    }

    /** 复测中混音器积压不超过总时长且连续的配置里，积压最小、抖动最小、吞吐最高的一个。 */
    fun winner(measured: Map<RvcProfile, RvcReplay>): RvcProfile? =
        measured.entries.filter { (key, value) ->
            val pending = value.pendingAtMixerP95Ms
            // Backlog is measured against the replay's total audio. For example, 20 blocks of 300
            // ms allow at most 6000 ms. Among the eligible entries, the lowest backlog wins, then
            // the smallest p95−p50 lag spread, then the highest throughput. If none is eligible,
            // the result is null.
            pending != null && pending <= value.blocks.toLong() * key.blockMs && value.continuous(key.blockMs)
        }.minWithOrNull(
            compareBy<Map.Entry<RvcProfile, RvcReplay>> { it.value.pendingAtMixerP95Ms }
                .thenBy { it.value.lagP95Ms - it.value.lagP50Ms }
                .thenByDescending { it.value.throughput(it.key.blockMs) })?.key

    private fun checkActive(cancelled: () -> Boolean) {
        // attempt rethrows this exception, so cancellation stops the whole run rather than
        // skipping one profile.
        if (cancelled()) throw CancellationException("测速被新的操作终止")
    }

    private inline fun <T> attempt(log: (String) -> Unit, noinline cancelled: () -> Boolean, phase: String, p: RvcProfile, block: (RvcProfile) -> T): T? {
        checkActive(cancelled)
        // Returns null when one profile fails, so callers simply leave it out of their maps.
        try {
            return block(p)
        } catch (e: CancellationException) {
            throw e
        } catch (e: InterruptedException) {
            // The interrupt flag is restored before the interruption is turned into a
            // cancellation.
            Thread.currentThread().interrupt()
            throw CancellationException("测速被中断")
        } catch (e: Exception) {
            // 单个配置失败只记录并跳过。
            log("RVC-CAL skip $phase ${p.label()} ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
        } catch (e: LinkageError) {
            // LinkageError is an Error rather than an Exception, so it needs its own catch to be
            // skipped as well.
            log("RVC-CAL skip $phase ${p.label()} ${e.javaClass.simpleName}: ${e.message}")
        }
        return null
    }

    private fun replayFresh(
        replay: (RvcProfile) -> RvcReplay, progress: RvcTrialProgress?, cancelled: () -> Boolean, profile: RvcProfile
    ): RvcReplay {
        // The check runs after the trial, so a result that finishes after cancellation is never
        // saved.
        return replay(profile).also { checkActive(cancelled); progress?.save(profile, it) }
    }

    /**
     * @param anchors 首轮快测的锚点配置。
     */
    fun run(
        anchors: List<RvcProfile>,
        cores: Int,
        fast: Int,
        staged: Pair<Int, Int>?,
        quickTrial: (RvcProfile) -> RvcQuick,
        replayTrial: (RvcProfile) -> RvcReplay,
        cancelled: () -> Boolean,
        log: (String) -> Unit,
        progress: RvcTrialProgress? = null,
        capacityBudget: Int? = null,
        defaultPin: RvcDefaultPin.Threads? = null
    ): Measurements {
        val quick = LinkedHashMap<RvcProfile, RvcQuick>()
        // 块大小不符时按实际块大小补测的配置。
        val mismatched = LinkedHashSet<RvcProfile>()
        fun screen(batch: List<RvcProfile>) {
            for (p in batch) attempt(log, cancelled, "quick", p) {
                try {
                    // A stored progress result is used when present. Otherwise the trial runs, and
                    // it is saved only if the run is still active.
                    progress?.quick(p) ?: quickTrial(p).also { checkActive(cancelled); progress?.save(p, it) }
                } catch (e: RvcBlockMismatch) {
                    // An actual block of 500 queues the 500 ms copy, and 300 queues both 250 and
                    // 300 ms copies. Other values queue nothing. The rethrow lets attempt log a
                    // skip.
                    when (e.actualMs) {
                        500 -> mismatched.add(p.copy(blockMs = 500))
                        300 -> { mismatched.add(p.copy(blockMs = 250)); mismatched.add(p.copy(blockMs = 300)) }
                    }
                    throw e
                }
            }?.let { quick[p] = it }
        }
        screen(anchors)
        // At most four mismatch retries are screened, and only those that were not already
        // anchors.
        screen(mismatched.filter { it !in anchors }.take(4))

        val base = baseline(quick, defaultPin)
        if (base != null) {
            log("RVC-CAL baseline ${base.label()}（无测速配置时的默认绑大核）")
            // The baseline needs a quick result, because finalists uses its load to decide whether
            // to append it.
            if (base !in quick) screen(listOf(base))
        }

        // Alternatives are derived after the baseline is screened, so a measured baseline is
        // excluded from them.
        screen(alternatives(quick, cores, fast, staged, capacityBudget))

        val mix = LinkedHashMap<RvcProfile, RvcReplay>()
        // 复测结果取自进度缓存的配置，胜出前需重新确认。
        val cached = mutableSetOf<RvcProfile>()
        for (p in finalists(quick, cores, base)) attempt(log, cancelled, "replay", p) {
            progress?.replay(p)?.also { cached.add(p) }
                ?: replayFresh(replayTrial, progress, cancelled, p)
        }?.let { mix[p] = it }

        // While the current winner came from the cache, it is replayed fresh. If that fresh replay
        // fails, the winner leaves mix and the next best is checked. Each pass removes one profile
        // from cached, so the loop ends.
        while (cached.isNotEmpty()) {
            val best = winner(mix) ?: break
            if (!cached.remove(best)) break
            log("RVC-CAL confirm ${best.label()}")
            mix.remove(best)
            attempt(log, cancelled, "confirm", best) { replayFresh(replayTrial, progress, cancelled, it) }
                ?.let { mix[best] = it }
        }
        // Catches a cancellation that arrives after the last trial finished.
        checkActive(cancelled)
        return Measurements(quick.size, mix)
    }

}
