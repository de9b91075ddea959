/*
 * A pure state machine for a shared foreground service that turns start, stop, timer and
 * service-lifecycle events into one Action for the caller to carry out. `want` holds the caller's
 * intent and `up` holds whether the service is really alive. `requested` and `requestedAt` track a
 * start that is still in flight. `timerAt` is the single pending wake-up, which the caller must
 * deliver through onTimer. Fast deaths or failed starts raise `shortLived`, which sets the retry
 * backoff measured from `lastDownAt`.
 */
package com.ixvirel.calredor.link

/**
 * 共享前台服务启停状态机（纯逻辑，无 Android 依赖）：
 *   - want（上层意图）经 onStartRequest/onStopRequest 改变；up（前台服务真实存活）经回调更新
 *   - 启动后至少运行 STOP_GRACE_MS 才允许停止（停止太快时挂 timer 到期再停）
 *   - 启动请求带时间戳（requestedAt）：超过 REQUEST_STALE_MS 仍未变 up 视为请求丢失，允许重发
 *   - 短命退避（存活不到 SHORT_LIVED_MS 或启动失败）指数递增，上限 MAX_BACKOFF_MS
 * 时间戳由调用方以毫秒数传入。
 */
class LinkFgGate {
    enum class Action { NONE, START_FG, REFRESH, STOP, STOP_SELF, SCHEDULE }

    companion object {
        const val STOP_GRACE_MS = 1500L
        const val REQUEST_STALE_MS = 15_000L
        const val SHORT_LIVED_MS = 3000L
        const val MAX_BACKOFF_MS = 30_000L
    }

    var want = false
        private set
    var up = false
        private set
    var requested = false
        private set
    private var requestedAt = 0L
    private var upAt = 0L
    var shortLived = 0
        private set
    /**
     * The start value lies far in the past, so the first start is never inside a backoff window.
     * Halving it keeps the added backoff from overflowing.
     */
    private var lastDownAt = Long.MIN_VALUE / 2   // 上次前台服务下线或启动失败的时间戳（退避基准）
    // 待 onTimer 处理的时刻，-1 表示无
    var timerAt = -1L
        private set

    /**
     * The backoff is 0 until two short lives, then doubles: 2→1000, 3→2000, 6→16000, and 7→32000,
     * which is capped to 30000.
     */
    fun backoffMs(): Long =
        if (shortLived < 2) 0 else (1000L shl minOf(shortLived - 2, 5)).coerceAtMost(MAX_BACKOFF_MS)

    fun onStartRequest(now: Long): Action {
        want = true
        // A service that is already up only needs a refresh, and any pending timer is dropped.
        if (up) { timerAt = -1; return Action.REFRESH }
        // requested 且未超陈旧阈值：前台服务还在启动中
        if (requested && now - requestedAt < REQUEST_STALE_MS) return Action.NONE
        // 仍在退避窗口：调度重试（不重发 fgs 请求）
        val bo = lastDownAt + backoffMs()
        // The timer is set to the end of the backoff window, so onTimer re-enters this method
        // then.
        if (now < bo) { timerAt = bo; return Action.SCHEDULE }
        timerAt = -1; requested = true; requestedAt = now
        return Action.START_FG
    }

    fun onStopRequest(now: Long): Action {
        want = false
        // 已请求启动但尚未 up：不停，等 onForegroundUp 回调时因 want=false 返回 STOP_SELF
        if (requested && !up) { timerAt = -1; return Action.NONE }
        if (!up) { timerAt = -1; return Action.NONE }
        // For example, if the service came up at 10000, a stop at 10400 schedules 11500 instead.
        val eligible = upAt + STOP_GRACE_MS
        if (now < eligible) { timerAt = eligible; return Action.SCHEDULE }
        timerAt = -1
        return Action.STOP
    }

    /** 到期核对。want=true 尝试拉 fgs，false 停 */
    fun onTimer(now: Long): Action {
        // Nothing is pending or it is not yet due. `timerAt` is cleared before re-dispatch, so the
        // called handler can set a fresh one.
        if (timerAt < 0 || now < timerAt) return Action.NONE
        timerAt = -1
        return if (want) onStartRequest(now) else onStopRequest(now)
    }

    /** 前台服务已进入前台的回调 */
    fun onForegroundUp(now: Long): Action {
        val was = up
        requested = false
        up = true
        // `upAt` is stamped only on the down-to-up transition, so repeated callbacks do not extend
        // the grace period. `shortLived` is not reset here.
        if (!was) upAt = now
        // 拉起后已无人要：让服务自停
        return if (want) Action.NONE else Action.STOP_SELF
    }

    /** 前台服务启动失败 */
    fun onForegroundFailed(now: Long) {
        requested = false; up = false
        // A failed start counts like a short life and becomes the backoff base. No timer is set
        // here.
        shortLived++
        lastDownAt = now
    }

    /** 前台服务销毁。存活 <SHORT_LIVED_MS 视为 short-lived */
    fun onDestroyed(now: Long): Action {
        val lived = up
        // A destroy without a prior up leaves the counter unchanged. For example, up at 5000 and
        // destroyed at 6000 (1000 < 3000) increments it, while living 3000 ms or longer resets it
        // to 0.
        if (lived) {
            val livedMs = now - upAt
            shortLived = if (livedMs < SHORT_LIVED_MS) shortLived + 1 else 0
        }
        up = false; requested = false; lastDownAt = now
        if (!want) { timerAt = -1; return Action.NONE }
        // With zero backoff, the retry is due at once.
        timerAt = now + backoffMs()
        return Action.SCHEDULE
    }

}
