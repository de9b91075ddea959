/*
 * Passes measured work durations for a set of thread ids to Android's performance hint service.
 * start resets state and builds a session through update. report rebuilds the session if the
 * thread lists changed, resends the target when it differs, and then reports the actual time. An
 * error thrown while reporting calls close, and every later call does nothing until start runs
 * again.
 */
package com.ixvirel.calredor

import android.content.Context
import android.os.Build
import android.os.PerformanceHintManager

/**
 * Android 12+ 的 ADPF：为一组线程建 PerformanceHint 会话，按目标耗时上报每次实际耗时。
 * API 低于 31、取不到 PerformanceHintManager 或上报出错时，本次运行停用。
 */
class PerfHint(private val ctx: () -> Context?) {
    /**
     * Typed as AutoCloseable; report casts it back to PerformanceHintManager.Session before using
     * it.
     */
    private var session: AutoCloseable? = null
    /**
     * Last lists passed to update, compared by value, so an equal new list keeps the current
     * session.
     */
    private var st: List<Int>? = null
    private var hl: List<Int>? = null
    private var targetNs: Long = 0
    private var n: Long = 0
    /**
     * Starts true, so update and report do nothing until start has run.
     */
    private var disabled = true

    /** 线程组变化时重建会话：先试 stages + helpers（去重），不成再只用 stages。 */
    fun update(stageIds: List<Int>, helperIds: List<Int>, target: Long) {
        if (disabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (target <= 0L) return
        if (st == stageIds && hl == helperIds) return
        destroy()
        // Lists are stored even when stages are empty or creation fails, so the same lists do not
        // retry until they change.
        st = stageIds
        hl = helperIds
        if (stageIds.isEmpty()) return
        // Example: stages [10,11] with helpers [11,12] try tids [10,11,12].
        if (helperIds.isNotEmpty()) session = create((stageIds + helperIds).distinct(), target)
        // Also runs when there are no helpers or the combined set was rejected.
        if (session == null) session = create(stageIds, target)
    }

    private fun destroy() {
        // A failing close is ignored and the fields are still cleared.
        runCatching { session?.close() }
        session = null
        st = null
        hl = null
    }

    fun start(stages: List<Int>, helpers: List<Int>, target: Long, mode: String = "") {
        destroy()
        n = 0
        // Clears a disable left by an earlier close.
        disabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        if (disabled) {
            L.i("ADPF：系统 API ${Build.VERSION.SDK_INT} < ${Build.VERSION_CODES.S}，跳过 PerformanceHint")
            return
        }
        L.i("ADPF：本次目标 ${target / 1_000_000}ms（$mode）")
        update(stages, helpers, target)
    }

    fun report(actualNs: Long, target: Long, stages: List<Int>, helpers: List<Int>) {
        if (disabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (actualNs <= 0L || target <= 0L) return
        try {
            update(stages, helpers, target)
            // With no session (empty stages or a rejected group) the report is skipped without an
            // error.
            val s = session as? PerformanceHintManager.Session ?: return
            if (target != targetNs) {
                s.updateTargetWorkDuration(target)
                if (targetNs != 0L) L.i("ADPF：目标 ${targetNs / 1_000_000}ms → ${target / 1_000_000}ms")
                targetNs = target
            }
            s.reportActualWorkDuration(actualNs)
            n++
            if (n == 1L) L.i("ADPF：首次上报 实际 ${actualNs / 1_000_000}ms / 目标 ${target / 1_000_000}ms")
        } catch (e: Throwable) {
            L.w("ADPF：上报失败，本次运行停用：${e.javaClass.simpleName}: ${e.message}")
            close()
        }
    }

    private fun create(tids: List<Int>, target: Long): PerformanceHintManager.Session? =
        if (disabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) null else try {
            val phm = ctx()?.getSystemService(PerformanceHintManager::class.java)
            if (phm == null) {
                disabled = true
                L.i("ADPF：无法取得 PerformanceHintManager，本次运行跳过")
                null
            } else {
                val s = phm.createHintSession(tids.toIntArray(), target)
                if (s == null) {
                    L.i("ADPF：系统未接受线程组 tids=$tids")
                } else {
                    // Recording the creation target stops report from resending the same value.
                    targetNs = target
                    L.i("ADPF：已建 PerformanceHint 会话，目标 ${target / 1_000_000}ms，线程 ${tids.size} 个 tids=$tids")
                }
                s
            }
        } catch (e: Throwable) {
            L.i("ADPF：线程组不可用 tids=$tids（${e.javaClass.simpleName}: ${e.message}）")
            null
        }

    fun close() {
        disabled = true
        destroy()
    }
}
