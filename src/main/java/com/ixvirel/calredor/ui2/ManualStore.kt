/*
 * Supplies the manual text, preferring a downloaded copy over the bundled asset. local picks the
 * files-dir cache or the bundled asset, and fetch asks Updater.fetchGhBest for a remote copy no
 * older than a revision floor. On success, fetch writes the text and a version marker to the cache
 * that local later reads. valid and rev are the shared checks on both paths.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import com.ixvirel.calredor.L
import com.ixvirel.calredor.update.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 使用教程的「线上优先 → 回退内置」基建（守卫 [valid]、完整度 [rev]、缓存）。
 *
 * - 内置（assets/manual.md）= 兜底基线。
 * - 线上：修订号 `<!-- manual-rev: N -->` **≥ max(内置, 当前)** 才用，否则返回 null。
 * - 本地缓存：复用上次成功取到的文档（仅当 cache-ver ≥ 194、rev ≥ 内置时优先于内置）。
 */
object ManualStore {
    const val URL = "https://raw.githubusercontent.com/example-owner/example-repo/main/docs/manual.md"
    /**
     * local ignores any cache whose manual.ver marker is below this value, and a missing or
     * unreadable marker counts as 0.
     */
    private const val BG_MIN_VER = 194

    private fun cache(ctx: Context): File = File(ctx.filesDir, "manual.md")
    private fun cacheVer(ctx: Context): File = File(ctx.filesDir, "manual.ver")

    /** 从正文前 2000 字提取修订号 `<!-- manual-rev: N -->`，取不到为 0。 */
    private val revRe = Regex("""<!--\s*manual-rev:\s*(\d+)\s*-->""")
    /**
     * Only the first 2000 characters are searched, so a tag placed later is missed; a number too
     * large for Long also gives 0.
     */
    fun rev(t: String): Long = revRe.find(t.take(2000))?.groupValues?.get(1)?.toLongOrNull() ?: 0L

    private fun bundled(ctx: Context): String = try {
        ctx.assets.open("manual.md").bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (_: Throwable) { "" }

    /**
     * 本地最优：本地缓存有效且修订号 ≥ 内置则用之，否则内置。返回 (内容, 来自缓存)。
     */
    fun local(ctx: Context): Pair<String, Boolean> {
        val cachedVer = try { cacheVer(ctx).readText().trim().toInt() } catch (_: Throwable) { 0 }
        val bundledText = bundled(ctx)
        // The cache is only read when it exists and its marker is high enough; a read error yields
        // null, so the bundled text is used.
        val cachedText = if (cache(ctx).isFile && cachedVer >= BG_MIN_VER) {
            try { cache(ctx).readText() } catch (_: Throwable) { null }
        } else null
        // A tie goes to the cache: with cached rev 5 and bundled rev 5, the cache wins. ok being
        // true implies cachedText is non-null.
        val ok = cachedText != null && valid(cachedText) && rev(cachedText) >= rev(bundledText)
        return if (ok) Pair(cachedText!!, true) else Pair(bundledText, false)
    }

    /**
     * Text is accepted only if it is over 500 characters, starts with a heading after leading
     * whitespace, and contains no "<html" in any letter case.
     */
    fun valid(t: String) = t.length > 500 && t.trimStart().startsWith("#") && !t.contains("<html", true)

    /**
     * 手册：下限 = max(内置, [current]) 的修订号；远端无效/更旧或全不通则返回 null。
     * 成功时写入本地缓存。
     */
    suspend fun fetch(ctx: Context, current: String? = null): String? {
        // For example, bundled rev 3 and current rev 5 give floor 5, and with no current the floor
        // is 3.
        val floor = maxOf(rev(bundled(ctx)), current?.let { rev(it) } ?: 0L)
        // The minute counter makes the URL change once per minute, while requests within the same
        // minute share one URL.
        val busted = URL + "?t=" + (System.currentTimeMillis() / 60_000)
        val got = Updater.fetchGhBest(ctx, busted, { valid(it) }, { it: String -> rev(it) }, floor, floor) ?: return null
        L.i("使用教程：取到修订号 ${rev(got)}（内置 / 当前不低于 $floor）")
        withContext(Dispatchers.IO) {
            // The text is written before the marker, and a failed write is only logged, so the
            // fetched text is still returned.
            try { cache(ctx).writeText(got); cacheVer(ctx).writeText(BG_MIN_VER.toString()) }
            catch (e: Throwable) { L.w("使用教程：写缓存失败 " + e.message) }
        }
        return got
    }
}
