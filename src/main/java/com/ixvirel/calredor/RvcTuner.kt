/*
 * Calibrates real-time RVC settings for the current device and voice. benchmark collects the model
 * families whose files exist and the CPU budgets from the topology, then hands quick and replay
 * trial callbacks to RvcTuning.run. Each trial goes through measure, which builds a fresh engine,
 * configures and loads it, runs the trial and releases the engine. The result holds the winning
 * profile, carrying its accepted startup hold, plus a report, or a null winner when nothing
 * qualified. The cache helpers pass through to RvcProfileCache under a key built from build facts,
 * runtime version, fp16 support, topology and the logic tag.
 */
package com.ixvirel.calredor

import ai.onnxruntime.OrtEnvironment
import android.os.Build
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import calredor.core.CpuPolicy
import calredor.core.CpuTopology

object RvcTuner {
    const val CAL_LOGIC = "cal-logic-1"
    const val CAL_LOGIC_PINNED = "cal-logic-2"

    /**
     * The returned strings equal CAL_LOGIC_PINNED and CAL_LOGIC, so true selects the pinned tag.
     */
    fun calLogic(defaultPinned: Boolean): String = when {
        defaultPinned -> "cal-logic-2"
        else -> "cal-logic-1"
    }

    /**
     * A change in any listed device fact, the ORT version, fp16 support, topology key, processor
     * count, the logic tag, the models or the settings produces a different key, so an older
     * cached profile is not matched.
     */
    fun cacheKey(
        models: Map<String, File>,
        topology: CpuTopology,
        settings: String,
        logic: String = CAL_LOGIC,
    ): String = RvcProfileCache.key(
        buildList {
            add(Build.FINGERPRINT); add(Build.HARDWARE); add(Build.MODEL); add(Build.SUPPORTED_ABIS.joinToString())
            add("com.ixvirel.calredor"); add(logic)
            add(OrtEnvironment.getEnvironment().version)
            add("fp16=${NeonVocoder.fp16Supported()}")
            add(topology.key)
            add(Runtime.getRuntime().availableProcessors().toString())
            // SOC_MANUFACTURER and SOC_MODEL exist only from API 31, so older devices build their
            // key without them.
            if (Build.VERSION.SDK_INT >= 31) addAll(listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL))
        },
        models, settings,
    )

    fun readCache(dir: File, key: String) = RvcProfileCache.read(dir, key)
    fun writeCache(dir: File, key: String, profile: RvcProfile) {
        RvcProfileCache.write(dir, key, profile)
    }
    fun forget(dir: File, key: String) {
        RvcProfileCache.forget(dir, key)
    }

    data class Result(val winner: RvcProfile?, val report: String)

    private fun stats(profile: RvcProfile, replay: RvcReplay): String =
        "outputBlocks=${replay.outputBlocks}/${replay.blocks} elapsedMs=${replay.elapsedMs} " +
            "outputSpanMs=${replay.outputSpanMs} throughput=${"%.3f".format(
                Locale.ROOT, replay.throughput(profile.blockMs))}x " +
            "lagP50Ms=${replay.lagP50Ms} lagP95Ms=${replay.lagP95Ms} queueP95Ms=${replay.queueP95Ms} " +
            "drops=${replay.drops} underruns=${replay.underruns} " +
            "pendingAtMixerP95Ms=${replay.pendingAtMixerP95Ms ?: "unmeasured"}"

    // Runs one trial on a fresh engine; a failed release aborts the whole calibration.
    private fun <T> measure(
        newEngine: () -> LiveRvc,
        cancelled: () -> Boolean,
        log: (String) -> Unit,
        profile: RvcProfile,
        block: (LiveRvc) -> T,
    ): T {
        val engine = newEngine()
        try {
            engine.configureTrial(profile); engine.load({})
            // The check runs after loading and before the trial, so a cancelled calibration spends
            // no trial time, and finally still releases the engine.
            if (cancelled()) throw CancellationException("测速被新的操作终止")
            return block(engine)
        } finally {
            try {
                engine.release()
            } catch (e: Exception) {
                // The interrupt flag is restored because the interruption is turned into a
                // cancellation below.
                if (e is InterruptedException) Thread.currentThread().interrupt()
                val reason = "测速引擎释放核验失败：${e.message}"
                log("RVC-CAL abort ${profile.label()} $reason")
                // RvcTuning.attempt rethrows CancellationException, so a failed release stops the
                // whole run instead of skipping just this profile.
                throw CancellationException(reason).apply { initCause(e) }
            }
        }
    }

    @JvmOverloads
    fun benchmark(
        models: Map<String, File>,
        topology: CpuTopology,
        allowPin: Boolean,
        newEngine: () -> LiveRvc,
        cancelled: () -> Boolean,
        log: (String) -> Unit,
        progress: RvcTrialProgress? = null,
        defaultPin: RvcDefaultPin.Threads? = null,
    ): Result {
        // An empty allowed set falls back to the runtime processor count.
        val total = topology.allowed.size.takeIf { it > 0 } ?: Runtime.getRuntime().availableProcessors()
        val end = if (allowPin && topology.supports(CpuPolicy.FAST)) topology.fast.size else 0
        // A null pin means no STAGED variant is generated.
        val pin = if (allowPin && topology.supports(CpuPolicy.STAGED)) {
            topology.pools(CpuPolicy.STAGED).let { it.first.size to it.second.size }
        } else null
        // Only families whose model file exists are calibrated.
        val families = ModelStore.LIVE_NETG_ALL.filter { models[it]?.isFile == true }
        val anchors = RvcTuning.anchors(families, NeonVocoder.fp16Supported(), total)
        val (screened, results) = RvcTuning.run(anchors, total, end, pin, { profile ->
            measure(newEngine, cancelled, log, profile) { it.quickTrial() }.also { q ->
                log("RVC-CAL quick ${profile.label()} featMs=${q.featMs} synMs=${q.synMs} " +
                    "load=${"%.3f".format(Locale.ROOT, q.load(profile))}")
            }
        }, { profile ->
            measure(newEngine, cancelled, log, profile) { it.replayTrial(cancelled) }.also {
                log("RVC-CAL replay ${profile.label()} ${stats(profile, it)} ${it.detail}")
            }
        }, cancelled, log, progress, topology.capacityBudget, if (end > 0) defaultPin else null)
        val winnerProfile = RvcTuning.winner(results)
        // A null winner means no replay stayed within the backlog limit while playing
        // continuously, so the caller keeps its current profile.
        if (winnerProfile == null) {
            log("RVC-CAL winner none quick=$screened replay=${results.size}")
            return Result(
                null,
                "本次没有配置同时通过连续出声和积压测量，保留原配置。有效初筛 " +
                    "$screened 组，完成人声回放 ${results.size} 组。",
            )
        }
        val record = results.getValue(winnerProfile)
        val meets = record.meetsMixerTarget()
        val targetText = if (meets) "达到目标" else "本轮连续配置中积压最低，仍未达标"
        log(
            "RVC-CAL winner ${winnerProfile.label()} ${stats(winnerProfile, record)} " +
                "mixerTargetMs=1500 " +
                "mixerTargetMet=$meets"
        )
        // Only the returned copy gets the accepted startup hold. The report's backlog figure still
        // comes from the normal-start replay.
        val returnedProfile = winnerProfile.copy(startupHoldMs = record.acceptedStartupHoldMs)
        log(
            "RVC-CAL startup ${winnerProfile.label()} " +
                "measuredHoldMs=${returnedProfile.startupHoldMs ?: "normal"}"
        )
        // The startup note is appended only when the experiment text is non-empty, and the hold
        // sentence is added only when a hold was accepted.
        val startupNote = record.startupExperiment.takeIf { it.isNotEmpty() }?.let {
            val holdNote = returnedProfile.startupHoldMs?.let {
                " 该配置启用实测起播，首次断流恢复常规预缓冲。"
            } ?: ""
            "\n$it$holdNote"
        } ?: ""
        val report = "本音色测速结果\n" +
            "${winnerProfile.label()}\n" +
            "块就绪到推送 p50/p95 ${record.lagP50Ms}/${record.lagP95Ms} ms，" +
            "输出排队 p95 ${record.queueP95Ms} ms\n" +
            "本轮人声回放（常规起播）待混音积压 p95 " +
            "${record.pendingAtMixerP95Ms} ms（目标 < 1500 ms，$targetText）\n" +
            "回放吞吐 ${"%.3f".format(Locale.ROOT, record.throughput(winnerProfile.blockMs))}×，" +
            "丢块 ${record.drops}，模拟播放断流 ${record.underruns}\n" +
            "有效初筛 $screened 组，完成人声回放 ${results.size} 组。端到端延迟待外部录音测量。$startupNote"
        return Result(returnedProfile, report)
    }
}
