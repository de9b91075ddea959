/*
 * Fetches the text at a URL through several mirrors and keeps the valid body with the highest
 * score. User mirrors are tried one by one, then the direct link (null). After the direct attempt
 * it returns early if the score reaches enough. Unless mode is 1, candidate mirrors are then
 * probed at once and their results are read from a channel until all have answered or waitMs has
 * passed. The local offer function is the only place that updates best and bestScore.
 */
package com.ixvirel.calredor.update

import android.content.Context
import com.ixvirel.calredor.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 收集各镜像返回的文本，取通过 [valid]、[score] 不低于 [minScore] 且最高的结果：
 *  ① 用户镜像，最后直连 ② 全部候选镜像并发，最多等 [waitMs]。无可用结果返回 null。 */
internal suspend fun fetchGhBest(
    ctx: Context, enough: Long, waitMs: Long,
    url: String, valid: (String) -> Boolean, score: (String) -> Long, minScore: Long
): String? = withContext(Dispatchers.IO) {
    var best: String? = null
    // Starts at the lowest Long so any body that passes minScore replaces it.
    var bestScore = Long.MIN_VALUE
    fun offer(b: String?) {
        val s = b ?: return
        if (!valid(s)) return
        val v = score(s)
        if (v < minScore) return            // 低于下限 → 视作不可用，不参选
        // The comparison is strict, so on a tie the body that arrived first is kept.
        if (v > bestScore) { bestScore = v; best = s }
    }
    // ① 用户镜像，最后直连：直连后若已有结果且分数达到 [enough] 即返回
    for (p in Updater.userMirrors(ctx) + listOf(null)) {
        offer(runCatching { Updater.getText(Updater.mirrorUrl(p, url), 8000) }.getOrNull())
        // Checked only after the direct attempt, so a good user-mirror result alone never skips
        // it.
        if (p == null && best != null && bestScore >= enough) return@withContext best
    }
    if (Updater.mode(ctx) == 1) return@withContext best        // 模式 1：不再探测候选镜像
    // ② 候选镜像：并发探测，waitMs 内收集到几条结果就处理几条，取其中最好的；慢镜像后台自行结束
    val probes = Updater.mirrorCandidates(ctx)
    // Capacity equals the number of probes, so late probes never block after the loop stops
    // reading; with no candidates the capacity becomes 1 rather than 0.
    val ch = Channel<String?>(probes.size.coerceAtLeast(1))
    // Launched in Updater.scope, not the caller's scope, so slow probes keep running after this
    // function returns; any failure is sent as null.
    for (x in probes) Updater.scope.launch(Dispatchers.IO) { ch.send(runCatching { Updater.getText(Updater.mirrorUrl(x, url), 9000) }.getOrNull()) }
    val deadline = System.currentTimeMillis() + waitMs
    var got = 0
    while (got < probes.size) {
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) break
        val v = withTimeoutOrNull(remaining) { ch.receive() }
        // A null that arrives before the deadline is a failed probe and still counts; for example,
        // with waitMs 5000, a failure at 1s makes got 1 and the loop goes on.
        if (v == null && System.currentTimeMillis() >= deadline) break   // 时间到：未等满也接受已有结果，不再等慢镜像
        got++
        offer(v)
    }
    // Logged only when the deadline cut the wait short.
    if (got < probes.size) L.i("拉取 $url：${waitMs / 1000}s 内 ${probes.size} 个镜像返回了 $got 个，取已拿到的最好结果")
    best
}
