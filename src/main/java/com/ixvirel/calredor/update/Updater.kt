/*
 * Checks for a newer release of the app, downloads its APK from direct or mirror sources, and
 * hands it to the system installer, reporting each step through one shared state flow. check moves
 * the state to Checking and launches checkUpdate on the shared IO scope. fetchRelease asks the
 * GitHub releases API first, then reads the channel feed through manual proxies and direct, and
 * finally races automatic mirrors. plan orders download sources by measured speed, fetchTo writes
 * one source's bytes through a temporary file, and done posts a finished notification before
 * calling install. Progress notifications read noteText and noteBps, which progressNote refreshes
 * just before each post.
 */
package com.ixvirel.calredor.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.ixvirel.calredor.L
import com.ixvirel.calredor.MainActivity
import com.ixvirel.calredor.Prefs
import com.ixvirel.calredor.R
import com.ixvirel.calredor.tr
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 检查并安装更新。
 */
object Updater {
    /**
     * RELEASES is built from this, and the channel feeds, update.json and fallback page URLs are
     * all built from RELEASES.
     */
    const val REPO = "https://github.com/example-owner/CalreDor"
    const val RELEASES = "$REPO/releases"
    private const val API_LIST = "https://api.github.com/repos/example-owner/CalreDor/releases?per_page=20"
    private const val UPDATE_JSON = "$RELEASES/latest/download/update.json"
    private const val MIRROR_LIST_API = "https://mirrors.example/api/github/list"
    /**
     * Tag of the release that only hosts feed files; fetchRelease drops it from the API list so it
     * is never ranked as a version.
     */
    const val FEED_TAG = "update-feed"

    /** 内置的 GitHub 代理镜像。 */
    val BUILTIN_MIRRORS = listOf(
        "https://gh-proxy.com",
        "https://fastgit.cc",
        "https://ghfile.example",
    )

    /** 规范化用户输入的镜像地址，不合法时返回 null。 */
    fun normalizeMirror(input: String): String? {
        var s = input.trim()
        if (s.isEmpty() || s.contains(' ')) return null
        if (!s.contains("://")) s = "https://$s"
        val u = runCatching { Uri.parse(s) }.getOrNull() ?: return null
        if (u.scheme != "http" && u.scheme != "https") return null
        val host = u.host ?: return null
        // A host without a dot is refused unless it is localhost, so a single word typed by
        // mistake is rejected.
        if (!host.contains('.') && host != "localhost") return null
        // A query or fragment would break the plain prefix joining in mirrorUrl, so such bases are
        // refused; trailing slashes are trimmed so mirrorUrl inserts exactly one.
        return if (u.query == null && u.fragment == null) s.trimEnd(*charArrayOf('/')) else null
    }
    fun mirrorUrl(base: String?, gh: String) = if (base == null) gh else base.trimEnd(*charArrayOf('/')) + "/" + gh
    /**
     * Label for a source in logs: the mirror's host, or the whole base if it has no host; null
     * stands for direct.
     */
    internal fun nameOf(base: String?) = if (base == null) tr("") else Uri.parse(base).host ?: base

    /**
     * size is the declared byte count; fetchTo treats zero or less as unknown and then trusts the
     * server's length.
     */
    data class Asset(val name: String, val url: String, val size: Long)
    data class Release(val tag: String, val notes: String, val pageUrl: String, val assets: List<Asset>, val minVersion: String?) {
        val version get() = tag.removePrefix("v").removePrefix("V")
        /**
         * True only when a minimum is declared and is strictly newer than current, e.g. minVersion
         * 2.0.0 against 1.9.0 forces the update, while an equal version does not.
         */
        fun forces(current: String = "2.1.4-alpha.2") =
            minVersion != null && isNewer(minVersion, current)
        /**
         * Returns null when there is no .apk asset, which download turns into a Fail state.
         */
        fun apk(): Asset? = assets.firstOrNull { it.name.endsWith(".apk") && "" in it.name }
            ?: assets.firstOrNull { it.name.endsWith(".apk") }
    }

    /**
     * check refuses to start while Checking or Downloading, setBetaChannel resets to Idle except
     * during Downloading, and cancelDownload turns Downloading back into Newer for the same
     * release.
     */
    sealed class State {
        data object Idle : State()
        data object Checking : State()
        data class Newer(val r: Release) : State()
        data class Latest(val tag: String) : State()
        /**
         * got and total are bytes, bps is bytes per second, and source is a label for the server
         * in use.
         */
        data class Downloading(val r: Release, val got: Long, val total: Long, val source: String, val bps: Double) : State()
        data class Downloaded(val r: Release, val file: File) : State()
        data class Fail(val msg: String) : State()
    }

    /**
     * Writable inside the module so other update code can publish states; outside callers get the
     * read-only state view below.
     */
    internal val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state
    /** 对话框开关。true=显示。 */
    val dialog = MutableStateFlow(false)
    val forced = MutableStateFlow<Release?>(null)
    /**
     * SupervisorJob keeps one failed check or download from cancelling the scope, so later
     * launches still work; the IO dispatcher is used because every network call here blocks.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stored update mode; the value 1 turns off automatic mirrors in fetchRelease and plan,
     * leaving manual proxies and direct.
     */
    fun mode(ctx: Context) = Prefs.main(ctx).getInt("upd_mode", 0)
    fun setMode(ctx: Context, m: Int) =
        Prefs.main(ctx).edit().putInt("upd_mode", m).apply()

    /**
     * 手动代理列表，每行一个。非空时 plan 只用这些地址加直连。
     */
    fun userMirrors(ctx: Context): List<String> =
        Prefs.main(ctx).getString("upd_mirrors", "")!!.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Stored one per line, matching userMirrors, which splits lines and drops blanks; entries are
     * not normalised here.
     */
    fun setUserMirrors(ctx: Context, l: List<String>) =
        Prefs.main(ctx).edit().putString("upd_mirrors", l.joinToString("\n")).apply()
    // 只有 alpha / beta / rc 算预发布。
    fun isPre(v: String) = Regex("""(?i)(alpha|beta|rc)""").containsMatchIn(v)
    /**
     * The default follows whether the built-in version string is a prerelease, so prerelease
     * builds start on the beta channel until the user chooses.
     */
    fun betaChannel(ctx: Context) =
        Prefs.main(ctx).getBoolean("upd_beta", isPre("2.1.4-alpha.2"))

    fun setBetaChannel(ctx: Context, on: Boolean) {
        Prefs.main(ctx).edit().putBoolean("upd_beta", on).apply()
        // 切频道后之前的检查结果作废，下载中则不动。
        val curr = _state.value
        if (curr !is State.Downloading) _state.value = State.Idle
    }

    /**
     * Automatic checks are on unless the user has turned them off.
     */
    fun autoCheck(ctx: Context) =
        Prefs.main(ctx).getBoolean("upd_auto_check", true)

    fun setAutoCheck(ctx: Context, on: Boolean) =
        Prefs.main(ctx).edit().putBoolean("upd_auto_check", on).apply()

    /** 已跳过的版本 tag。 */
    internal fun skipped(ctx: Context) =
        Prefs.main(ctx).getString("upd_skipped", "")

    /**
     * Only one skipped tag is kept, so skipping a new version forgets the previous one; the dialog
     * is closed at the same time.
     */
    fun skip(ctx: Context, tag: String) {
        Prefs.main(ctx).edit().putString("upd_skipped", tag).apply()
        dialog.value = false
    }

    /**
     * Needs an optional v and at least two dot-joined number groups, so "v1.2" matches while "v1"
     * or "nightly" do not.
     */
    private val verTag = Regex("""^[vV]?\d+(\.\d+)+""")

    /**
     * Each channel has its own JSON file attached to the feed release.
     */
    private fun feedJson(beta: Boolean) =
        "$RELEASES/download/update-feed/${if (beta) "beta" else "stable"}.json"

    // notes 里独占一行的最低支持版本声明。
    private val minRe = Regex("""^[ \t]*(?:<!--[ \t]*)?(?:[-*][ \t]*)?(?:最低支持版本|min-version|min_supported_version)[ \t]*[:：][ \t]*[vV]?([0-9][0-9A-Za-z.\-]*)[ \t]*(?:-->)?[ \t]*$""", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))

    /**
     * 版本比较键：前三段数字（不足补零）、预发布级别、预发布序号。
     */
    private fun verKey(v: String): List<Int> {
        // Example: "v1.2-beta.3+b7" loses the v and "+b7", splits into "1.2" and "beta.3", and
        // yields [1, 2, 0, 1, 3]; "1.2" yields [1, 2, 0, 3, 0], so a final release ranks above all
        // its prereleases.
        val s = v.trim().removePrefix("v").removePrefix("V").lowercase(Locale.ROOT)
        val noMeta = s.substringBefore('+')
        val mainPart = noMeta.substringBefore('-')
        val preRel = noMeta.substringAfter('-', "")
        // Segments that are not numbers count as 0.
        val nums = mainPart.split('.').map { it.toIntOrNull() ?: 0 }
        // Short versions are padded, so "1" compares as 1.0.0; parts past the third are dropped by
        // take(3).
        val padded = nums + List((3 - nums.size).coerceAtLeast(0)) { 0 }
        val preval = when {
            preRel.startsWith("alpha") -> 0
            preRel.startsWith("beta")  -> 1
            preRel.startsWith("rc")    -> 2
            preRel.isEmpty()           -> 3
            else                        -> 0
        }
        // Takes the first run of digits as a number, so rc10 beats rc9 where text order would not.
        val prenum = Regex("""\d+""").find(preRel)?.value?.toIntOrNull() ?: 0
        return padded.take(3) + preval + prenum
    }
    /**
     * Both keys always hold five entries, so the loop stops at the first difference; equal keys
     * return false, so a version is never newer than itself.
     */
    fun isNewer(remote: String, local: String): Boolean {
        val r = verKey(remote); val l = verKey(local)
        for (i in r.indices) if (r[i] != l[i]) return r[i] > l[i]
        return false
    }

    /**
     * Returns the captured version without its v prefix, or null when notes carry no declaration
     * line.
     */
    private fun parseMin(notes: String) = minRe.find(notes)?.groupValues?.get(1)
    /**
     * After removing declaration lines, three or more newlines collapse into one blank line so no
     * gap is left behind.
     */
    private fun stripMin(notes: String) = minRe.replace(notes, "").replace(Regex("""\n{3,}"""), "\n\n").trim()
    /**
     * The timeout covers both connecting and each single read, not the whole transfer.
     */
    private fun conn(url: String, timeoutMs: Int) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeoutMs; readTimeout = timeoutMs; instanceFollowRedirects = true
        setRequestProperty("User-Agent", "CalreDor-updater/2.1.4-alpha.2")
    }

    /**
     * code is 0 when the failure is an HTML page rather than an HTTP status.
     */
    private class HttpFail(val code: Int, msg: String) : Exception(msg)

    // 拉文本。非 200 或返回网页时视为失败。
    internal fun getText(url: String, timeoutMs: Int, accept: String? = null): String {
        val c = conn(url, timeoutMs)
        if (accept != null) c.setRequestProperty("Accept", accept)
        try {
            val code = c.responseCode
            if (code != 200) throw HttpFail(code, "HTTP $code")
            if (c.contentType?.startsWith("text/html") == true) throw HttpFail(0, tr("返回网页而不是数据"))
            // Reads the whole body into memory, which suits the small JSON files fetched through
            // this path.
            return c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    // 解析 GitHub API 返回的单个 release JSON。
    private fun fromApi(j: JSONObject) = Release(
        tag = j.optString("tag_name"),
        notes = j.optString("body").let(::stripMin),
        pageUrl = j.optString("html_url", RELEASES),
        assets = (j.optJSONArray("assets") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                // API assets link through browser_download_url, while feed files use a plain url
                // field.
                Asset(it.optString("name"), it.optString("browser_download_url"), it.optLong("size"))
            }
        },
        minVersion = parseMin(j.optString("body")),
    )

    /** 解析 update.json / 更新源 feed。 */
    private fun fromUpdateJson(j: JSONObject): Release {
        val notes = j.optString("notes")
        var tag = j.optString("tag")
        // A feed holding only version "1.3.0" gets tag "v1.3.0" and a tag page URL.
        if (tag.isEmpty() && j.optString("version").isNotEmpty()) tag = "v" + j.optString("version")
        val arr = j.optJSONArray("assets") ?: JSONArray()
        // A blank value or the literal text null counts as absent, and the notes declaration is
        // used instead.
        val min = j.optString("min_supported_version").takeIf { it.isNotBlank() && it != "null" }?.removePrefix("v")
        return Release(tag, stripMin(notes), if (tag.isEmpty()) RELEASES else "$RELEASES/tag/$tag",
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .map { Asset(it.optString("name"), it.optString("url"), it.optLong("size")) },
            min ?: parseMin(notes))
    }

    /**
     * Text that is not JSON throws JSONException; a release without tag or version is rejected, so
     * the caller moves on to another source.
     */
    internal fun parseRelease(text: String): Release {
        val r = fromUpdateJson(JSONObject(text))
        if (r.tag.isEmpty()) throw Exception(tr(""))
        return r
    }

    // 并发跑所有块，返回第一个非 null 结果并取消其余；全失败返回 null。
    private suspend fun <T : Any> firstOf(blocks: List<suspend () -> T?>): T? = coroutineScope {
        // Capacity equals the number of blocks, so no send ever suspends, even after a winner has
        // been taken.
        val done = Channel<T?>(blocks.size)
        val jobs = blocks.map { b ->
            launch { done.send(try { b() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }) }
        }
        // Exactly one result per block is awaited, so the loop ends with null once every block has
        // failed.
        for (i in blocks.indices) {
            val r = done.receive()
            if (r != null) {
                jobs.forEach { it.cancel() }
                return@coroutineScope r
            }
        }
        null
    }

    /**
     * 自动镜像候选：在线列表（失败时用上次缓存）加内置镜像，去重后最多 10 个。
     */
    internal suspend fun mirrorCandidates(ctx: Context): List<String> {
        val p = Prefs.main(ctx)

        // The 7-second limit wraps the 6-second request so a stalled list cannot hold up the
        // check.
        val fresh = withTimeoutOrNull(7_000) {
            runCatching {
                val arr = JSONArray(getText(MIRROR_LIST_API, 6_000))
                (0 until arr.length()).mapNotNull { normalizeMirror(arr.optString(it)) }
            }.getOrNull()
        } ?: emptyList()
        // Only a non-empty online list replaces the cache, so one failed fetch keeps the last good
        // list.
        if (fresh.isNotEmpty()) p.edit().putString("upd_mirror_cache", fresh.joinToString("\n")).apply()
        val cached = p.getString("upd_mirror_cache", "")!!.lines().filter { it.isNotBlank() }
        // distinct keeps first occurrences, so online or cached mirrors come before built-ins;
        // with no list and no cache only the built-ins remain.
        return (fresh.ifEmpty { cached } + BUILTIN_MIRRORS).distinct().take(10)
    }

    /** 先问 GitHub API，失败再读更新源 feed（手动代理、直连），最后并发试自动镜像。mode=1 时不用自动镜像。 */
    internal suspend fun fetchRelease(ctx: Context): Release {
        val beta = betaChannel(ctx)
        val noStable = Exception(tr("还没有发布稳定版，可在设置里切到测试版"))
        val none = Exception(tr(""))
        // Rate-limit statuses 403 and 429 get their own message; the plain exceptions thrown for
        // an empty result are not caught here and leave fetchRelease at once.
        var err: Exception = try {
            val arr = JSONArray(getText(API_LIST, 8000, "application/vnd.github+json"))
            // Drafts and the feed tag are removed, tags that are not versions are dropped, and
            // prereleases are kept only on beta; e.g. v1.2.0 and v1.3.0-beta.1 with beta off give
            // v1.2.0.
            val best = (0 until arr.length()).map { arr.getJSONObject(it) }
                .filter { !it.optBoolean("draft") && it.optString("tag_name") != FEED_TAG }
                .map(::fromApi).filter { verTag.containsMatchIn(it.tag) && (beta || !isPre(it.tag)) }
                .maxWithOrNull { a, b -> when { isNewer(a.tag, b.tag) -> 1; isNewer(b.tag, a.tag) -> -1; else -> 0 } }
            if (best != null) return best
            // Releases that exist but do not qualify and an empty list produce different messages.
            if (arr.length() > 0) throw if (beta) Exception(tr("暂无公开发布版本")) else noStable
            throw Exception(tr("暂无公开发布版本"))
        } catch(e:HttpFail) { if (e.code == 403 || e.code == 429) Exception(tr("")) else e }
        catch(e:JSONException) { e }
        catch(e:IOException) { e }
        L.i("" + err.message + "" + (if (beta) "" else "") + "")

        // The beta channel also tries update.json from the latest release after its own feed.
        val feeds = listOf(feedJson(beta)) + if (beta)
            listOf(UPDATE_JSON) else emptyList()
        val bases = userMirrors(ctx)
        for (feed in feeds) {
        // Each feed is tried through every manual proxy and then direct, in order; the first one
        // that parses is returned.
        for (b in bases + listOf<String?>(null)) try {
            return parseRelease(getText(mirrorUrl(b, feed), 6_000))
        } catch(e: HttpFail) { err = if (e.code == 404 && !beta) noStable else e }
          catch(e: Exception) { err = e }
        }
        // Mode 1 stops before automatic mirrors and reports the last error.
        if (mode(ctx) == 1) throw err

        val ms = mirrorCandidates(ctx)
        // For each feed all candidate mirrors race; the first parsed release wins.
        for (f in feeds) {
            firstOf(ms.map { m -> suspend { runCatching { parseRelease(getText(mirrorUrl(m, f), 6_000)) }.getOrNull() } })
                ?.let { return it }
        }
        // The no-stable message survives only when it was the last recorded error; anything else
        // becomes a general failure.
        throw if (err === noStable) noStable else Exception(tr(""))
    }

    // 从各镜像和直连并发拉文本，取第一份通过 valid 的。
    suspend fun fetchGhText(ctx: Context, url: String, valid: (String) -> Boolean = { true }): String = withContext(Dispatchers.IO) {
        // All sources race at once, so list order does not decide the winner; text that fails
        // valid counts as a failed source.
        val bases = userMirrors(ctx) + mirrorCandidates(ctx) + listOf<String?>(null)
        firstOf(bases.map { base -> suspend {
            runCatching {
                getText(mirrorUrl(base, url), 6000).takeIf(valid)
            }.getOrNull()
        } })
            ?: throw IOException("no source for $url")
    }

    // 从各镜像和直连并发拉文本，在 waitMs 内取 score 最高且不低于 minScore 的一份；达到 enough 立即返回。
    suspend fun fetchGhBest(ctx: Context, url: String,
                            valid: (String) -> Boolean, score: (String) -> Long,
                            minScore: Long, enough: Long = Long.MAX_VALUE,
                            waitMs: Long = 12_000): String = withContext(Dispatchers.IO) {
        // Every source is started at once, and results are read as they arrive, for at most
        // waitMs.
        val bases = userMirrors(ctx) + mirrorCandidates(ctx) + listOf<String?>(null)
        val results = Channel<String?>(bases.size)
        val jobs = bases.map { base ->
            launch { results.send(runCatching { getText(mirrorUrl(base, url), 6000).takeIf(valid) }.getOrNull()) }
        }
        var best: String? = null
        var bestScore = Long.MIN_VALUE
        withTimeoutOrNull(waitMs) {
            repeat(bases.size) {
                val t = results.receive() ?: return@repeat
                val s = score(t)
                // Example with minScore 10 and enough 100: scores 5, 40 and 120 arrive; 5 is
                // ignored, 40 becomes best, and 120 replaces it and returns at once.
                if (s >= minScore && s > bestScore) { best = t; bestScore = s }
                if (bestScore >= enough) return@withTimeoutOrNull
            }
        }
        // On timeout the best text so far is still returned; the unfinished requests are
        // cancelled.
        jobs.forEach { it.cancel() }
        best ?: throw IOException("no source for $url")
    }

    fun check(ctx: Context, silent: Boolean = false) {
        val curr = _state.value
        // A second call while a check or download is running does nothing.
        if (curr is State.Checking || curr is State.Downloading) return

        // The state changes before launching, so a call made right after this one already sees
        // Checking.
        _state.value = State.Checking

        // 检查、强制更新与弹窗见 checkUpdate。
        scope.launch { checkUpdate(ctx, silent) }
    }

    // 测速：带 Range 读最多 limit 字节，超时即停。返回网页不算可用。
    internal fun probe(base: String?, gh: String, limit: Int = 64 * 1024, timeoutMs: Int = 5000): Speed {
        val t0 = System.nanoTime()
        return try {
            val c = conn(mirrorUrl(base, gh), timeoutMs)
            // Asks for the first limit bytes only, so a large file is never fully downloaded just
            // to measure speed.
            c.setRequestProperty("Range", "bytes=0-${limit - 1}")
            val code = c.responseCode
            if (code != 200 && code != 206) return Speed(base, false, 0.0)
            if (c.contentType?.startsWith("text/html") == true) return Speed(base, false, 0.0)
            val input = c.inputStream; val buf = ByteArray(16 * 1024)
            var total = 0
            input.use { s ->
                while (total < limit) {
                    // Elapsed time is checked only between reads, so one slow read can run past
                    // timeoutMs.
                    if ((System.nanoTime() - t0) / 1e6 > timeoutMs) break
                    val n = s.read(buf); if (n < 0) break; total += n
                }
            }
            c.disconnect()
            val sec = (System.nanoTime() - t0) / 1e9
            // A 206 reply with any bytes counts, so files smaller than limit pass; speed includes
            // connect time, e.g. 65536 bytes in 0.5 s gives 131072 B/s.
            Speed(base, total >= limit || code == 206 && total > 0, total / sec.coerceAtLeast(0.001))
        } catch (_: Exception) { Speed(base, false, 0.0) }
    }

    /** 所有镜像与直连测速，按可用和速度降序，供「测速」按钮展示。 */
    suspend fun speedTestAll(ctx: Context, gh: String = UPDATE_JSON): List<Speed> =
        withContext(Dispatchers.IO) {
            // Working sources come first, then higher speed.
            val bases = userMirrors(ctx) + mirrorCandidates(ctx) + listOf<String?>(null)
            probeAll(bases) { probe(it, gh) }
                .sortedWith(compareByDescending<Speed> { it.ok }.thenByDescending { it.bps })
        }
    // 并行测速，结果与 bases 顺序一致。
    internal suspend fun probeAll(bases: List<String?>, f: (String?) -> Speed): List<Speed> = coroutineScope {
        // async on IO runs every probe at once; awaitAll keeps the results in bases order.
        bases.map { async(Dispatchers.IO) { f(it) } }.awaitAll()
    }

    /** 下载源的尝试顺序：手动代理优先；否则直连与自动镜像测速后排序。 */
    internal suspend fun plan(ctx: Context, gh: String): List<String?> {
        val manual = userMirrors(ctx)
        // Manual proxies skip probing entirely and keep the order the user entered, with direct
        // last.
        if (manual.isNotEmpty()) return manual + listOf(null)
        if (mode(ctx) == 1) return listOf(null)
        val cands = mirrorCandidates(ctx)
        val all = probeAll(listOf(null) + cands) { probe(it, gh) }
        // Direct was placed first in the probe list, so it is the first result.
        val directMeasured = all.first()
        val ok = all.drop(1).filter { it.ok }.sortedByDescending { it.bps }
        val bad = all.drop(1).filter { !it.ok }
        L.i("" + all.joinToString { "${nameOf(it.base)}=${if (it.ok) "".format(it.bps / 1024.0) else ""}" })
        // 直连可用且够快（≥300KB/s 或不慢于最快镜像）时直连排第一。
        return if (directMeasured.ok && (ok.isEmpty() || directMeasured.bps >= 300 * 1024 || directMeasured.bps >= ok.first().bps))
            listOf<String?>(null) + ok.map { it.base } + bad.map { it.base }
        else ok.map { it.base } + listOf<String?>(null) + bad.map { it.base }
    }

    /**
     * base is null for direct; bps is bytes per second.
     */
    data class Speed(val base: String?, val ok: Boolean, val bps: Double)

    fun download(ctx: Context, r: Release) {
        /**
         * The application context is used so the download coroutine holds no Activity.
         */
        val app = ctx.applicationContext
        val asset = r.apk() ?: run { _state.value = State.Fail(tr("这个版本没有安卓安装包")); return }
        /**
         * At most one download runs; a call while the job is active is ignored.
         */
        if (dlJob?.isActive == true) return
        dlJob = scope.launch { downloadUpdate(app, asset, r) }
    }

    /**
     * Set by download and cleared by cancelDownload.
     */
    private var dlJob: Job? = null
    /** 取消下载协程、停前台服务，状态退回 Newer。 */
    fun cancelDownload(ctx: Context) {
        dlJob?.cancel(); dlJob = null; UpdateService.stop(ctx.applicationContext); cancelNote(ctx)
        val curr = _state.value
        if (curr is State.Downloading) _state.value = State.Newer(curr.r)
    }

    /** 写到 .part，核对长度后才改名为目标文件；失败时删掉 .part。 */
    internal suspend fun fetchTo(url: String, dest: File, size: Long,
                                report: (got: Long, total: Long, bps: Double) -> Unit) {
        // Any leftover .part from an earlier attempt is removed before writing.
        val part = File(dest.path + ".part")
        part.delete()
        val c = conn(url, 30_000)
        try {
            val code = c.responseCode
            if (code != 200) throw Exception("HTTP $code")
            if (c.contentType?.startsWith("text/html") == true) throw Exception(tr(""))
            val live = c.contentLengthLong
            // A server length that differs from the declared size means the wrong file, so the
            // download stops before writing.
            if (size > 0 && live > 0 && live != size) throw Exception(tr("", live))
            val total = if (live > 0) live else size

            val t0 = System.nanoTime()
            val got = c.inputStream.use { i -> FileOutputStream(part).use { o ->
                val buf = ByteArray(64 * 1024); var loaded = 0L; var last = 0L
                while (true) {
                    // Cancellation is checked once per chunk, so cancelDownload stops the loop
                    // between reads.
                    coroutineContext.ensureActive()
                    val n = i.read(buf); if (n < 0) break; o.write(buf, 0, n); loaded += n
                    val now = System.nanoTime()
                    // Progress is reported at most every half second, with speed averaged since
                    // the transfer began.
                    if (now - last > 500_000_000L) { report(loaded, total, loaded / ((now - t0) / 1e9).coerceAtLeast(0.001)); last = now }
                }
                loaded
            } }
            // A short or long body fails here, and the finally block removes the partial file.
            if (total > 0 && got != total) throw Exception(tr(""))
            // The previous file is removed so the rename puts the new download in its place.
            dest.delete()
            if (!part.renameTo(dest)) throw Exception(tr(""))
        } finally { c.disconnect(); part.delete() }
    }

    /**
     * Order: publish Downloaded, stop the foreground service, replace the progress note with the
     * finished note, then open the installer.
     */
    internal fun done(ctx: Context, r: Release, f: File) {
        _state.value = State.Downloaded(r, f)
        UpdateService.stop(ctx); doneNote(ctx, r.tag)
        install(ctx, f)
    }

    /** 拉起系统安装界面；没有安装未知应用权限时先跳到授权设置页。 */
    fun install(ctx: Context, f: File) {
        // Without permission only the settings page opens; installation is not retried here and
        // has to be started again.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            runCatching { ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        // The authority must match a FileProvider declared as the package name plus ".files".
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        runCatching { ctx.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
            .onFailure { L.e("", it) }
    }

    private const val CH = "calredor_update"
    const val NID = 7301
    /**
     * Done and fail notes share this id, so a later one replaces the earlier.
     */
    private const val NID_DONE = 7302
    /**
     * Holds source, bytes received and total; progressNote writes it and progressNotification
     * reads it.
     */
    internal var noteText = Triple("", 0L, 0L)
    internal var noteBps = 0.0

    private fun nm(ctx: Context): NotificationManager {
        // Creating a channel that already exists leaves its importance unchanged, so calling this
        // on every post is harmless.
        val m = ctx.getSystemService(NotificationManager::class.java)!!
        m.createNotificationChannel(NotificationChannel(CH, tr(""), NotificationManager.IMPORTANCE_LOW)
            .apply { setShowBadge(false) })
        return m
    }
    /**
     * SINGLE_TOP with the extra lets a running activity receive the request instead of a new copy
     * being started.
     */
    private fun openApp(ctx: Context) = PendingIntent.getActivity(ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open_update", true),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Targets the service with a cancel action; this request code differs from openApp's.
     */
    private fun cancelIntent(ctx: Context) = PendingIntent.getService(ctx, 1,
        Intent(ctx, UpdateService::class.java).setAction("com.ixvirel.calredor.update.CANCEL"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** 下载进度通知，按当前状态和最近一次进度构建。 */
    fun progressNotification(ctx: Context): Notification {
        // Called first so the channel exists before the builder uses it.
        nm(ctx)
        val r = (_state.value as? State.Downloading)?.r?.tag ?: ""
        val (src, got, total) = noteText
        // Example: 5 MB of 20 MB gives 25; with an unknown total or nothing received yet the bar
        // is shown as indeterminate.
        val pct = if (total > 0) (got * 100 / total).toInt() else 0
        return NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_notify).setContentTitle(tr("", r))
            .setContentText(if (got <= 0) tr("") else pct.toString() + "" + fmtMb(got) + "/" + fmtMb(total) + "" + fmtSpeed(noteBps) + (if (src.isNotEmpty()) "" + src else ""))
            .setOnlyAlertOnce(true).setOngoing(true).setSilent(true)
            .setShowWhen(false).setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setProgress(100, pct, total <= 0 || got <= 0).setContentIntent(openApp(ctx))
            .addAction(0, tr(""), cancelIntent(ctx)).build()
    }

    /** 通知失败不影响下载，所以包在 runCatching 里。 */
    internal fun progressNote(ctx: Context, tag: String, got: Long, total: Long, src: String): Result<Unit> {
        return runCatching {
            // Speed comes from the current Downloading state, so that state must be updated before
            // this call for the note to show fresh speed.
            noteText = Triple(src, got, total); noteBps = (_state.value as? State.Downloading)?.bps ?: 0.0
            nm(ctx).notify(NID, progressNotification(ctx))
        }
    }

    /**
     * Megabytes are counted as 1048576 bytes; Locale.US keeps a dot as the decimal separator.
     */
    private fun fmtMb(b: Long) = "".format(Locale.US, b / 1048576.0)
    private fun fmtSpeed(bps: Double) =
        if (bps >= 1048576) "".format(Locale.US, bps / 1048576.0)
        else "".format(Locale.US, bps / 1024.0)

    private fun doneNote(ctx: Context, tag: String): Result<Unit> = runCatching {
        // The progress note is removed first so the finished note does not appear beside it.
        nm(ctx).cancel(NID)
        nm(ctx).notify(NID_DONE, NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_notify).setContentTitle(tr("", tag))
            .setContentText(tr("")).setAutoCancel(true).setContentIntent(openApp(ctx)).build())
    }

    /**
     * The failure text is shown as given, under the same id as the finished note.
     */
    internal fun failNote(ctx: Context, tag: String, err: String): Result<Unit> = runCatching {
        nm(ctx).notify(NID_DONE, NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_notify).setContentTitle(tr("", tag))
            .setContentText(err).setAutoCancel(true).setContentIntent(openApp(ctx)).build())
    }

    /** 清掉进度通知。 */
    internal fun cancelNote(ctx: Context): Result<Unit> =
        runCatching { nm(ctx).cancel(NID) }
}
