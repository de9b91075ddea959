/*
 * Returns the first body that passes valid: user mirrors and then the direct link are tried in
 * turn. Unless mode is 1, all candidate mirrors are then raced through firstOf.
 */
package com.ixvirel.calredor.update

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GitHub 文本文件探测 [url]：用户镜像 → 直连 → 全部候选镜像并发，取第一个通过 [valid] 的结果。 */
internal suspend fun fetchGhText(ctx: Context, valid: (String) -> Boolean, url: String): String? = withContext(Dispatchers.IO) {
    // ① 用户镜像，最后直连
    for (p in Updater.userMirrors(ctx) + listOf(null)) {
        val r = runCatching { Updater.getText(Updater.mirrorUrl(p, url), 8000) }.getOrNull()
        if (r != null && valid(r)) return@withContext r
    }
    if (Updater.mode(ctx) == 1) return@withContext null                    // 模式 1：不再探测候选镜像
    // ② 候选镜像：并发探测、竞速取第一个通过校验的
    val blocks = Updater.mirrorCandidates(ctx).map { p ->
        suspend { runCatching { Updater.getText(Updater.mirrorUrl(p, url), 9000) }.getOrNull()?.takeIf(valid) }
    }
    // Bodies that fail valid become null, so firstOf skips them; the result is null if none pass
    // or there are no candidates.
    firstOf(blocks)
}
