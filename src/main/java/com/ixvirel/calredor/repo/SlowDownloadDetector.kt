/*
 * Tracks download throughput and reports once when a full window's average falls below a minimum.
 * add accumulates bytes, records cumulative samples at most every SAMPLE_MS, trims old samples,
 * then measures the rate from the oldest kept sample.
 */
package com.ixvirel.calredor.repo

/**
 * 网速跟踪：维护约 [windowMs] 毫秒的滑动字节窗口。当一个完整窗口的平均吞吐
 * 低于 [minBps] 时触发慢速下载一次（[fired] 之后保持为 true）。
 *
 * 纯算法，不碰 Android。[add] 是同步的，可从工作线程调用。
 */
class SlowDownloadDetector(
    private val windowMs: Long = DownloadNetRules.SLOW_WINDOW_MS,
    private val minBps: Long = DownloadNetRules.SLOW_MIN_BPS,
) {
    // (tMs, 截至 tMs 的累计字节数)，≤2 Hz 的采样。
    private val pts = ArrayDeque<LongArray>()
    private var cum = 0L
    var fired = false
        private set

    /** 报告新增字节数；窗口慢速那一刻返回 true（仅一次）。 */
    @Synchronized
    fun add(tMs: Long, bytes: Long): Boolean {
        if (pts.isEmpty()) pts.addLast(longArrayOf(tMs, 0))
        cum += bytes
        if (tMs - pts.last()[0] >= DownloadNetRules.SAMPLE_MS) pts.addLast(longArrayOf(tMs, cum))
        // Keeps the newest sample at or before the window start in front, so span can reach
        // windowMs.
        while (pts.size >= 2 && pts[1][0] <= tMs - windowMs) pts.removeFirst()
        if (fired) return false
        val first = pts.first()
        val span = tMs - first[0]
        if (span < windowMs) return false           // 还没满整窗
        // For example, 50000 bytes over 10000 ms gives 5000 bytes per second.
        if ((cum - first[1]) * 1000 / span < minBps) { fired = true; return true }
        return false
    }
}
