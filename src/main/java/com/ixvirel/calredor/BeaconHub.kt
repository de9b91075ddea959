/*
 * Wraps the Beacon SDK in one singleton that the UI reads from. init sets up the SDK, the consent
 * layers and a crash hook. fetch then pulls the remote config and fills the Compose-observable
 * dialog and banner lists once per process. Slot lookups draw from the cached config and keep
 * their picks in per-position maps until the next fetch. They also filter out slots closed today,
 * which are stored in shared preferences under day-prefixed keys. Most entry points check enabled
 * first, and enabled stays false until init has run, so early calls return empty results or do
 * nothing.
 */
package com.ixvirel.calredor

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import com.ixvirel.beacon.Beacon
import com.ixvirel.beacon.BeaconConfig
import com.ixvirel.beacon.Notice
import com.ixvirel.beacon.Slot
import com.ixvirel.beacon.SponsorBindResult
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 门面：封装 beacon-android 的通知 / 槽位 / 匿名事件 / 赞助，未启用时一律静默。
 */
object BeaconHub {
    /**
     * A stored consent number below this makes consentNeeded true; for example, a stored 1 against
     * 2 shows the dialog again.
     */
    const val CONSENT_VERSION = 2
    private const val K_CONSENT = "consent_v"
    /**
     * Prefix of older per-slot keys; K_DISMISS_IDS also starts with it, which is why
     * clearLegacyDismiss excludes that key by name.
     */
    private const val K_DISMISS = "slot_dismiss_"
    private const val K_DISMISS_IDS = "slot_dismiss_ids"
    /**
     * String set of "day|id|position" entries for daily view dedup; each write keeps only the
     * current day's entries.
     */
    private const val K_SEEN = "slot_seen"
    private const val K_SLOTS = "show_slots"

    private var appCtx: Context? = null
    /**
     * Volatile so enabled sees the flag from any thread; init sets it only after the SDK and
     * context are in place.
     */
    @Volatile private var inited = false
    /**
     * Makes fetch enqueue notices only once, so later fetches refresh config without duplicating
     * dialogs or banners.
     */
    private var queued = false
    private var analyticsState by mutableStateOf(false)
    private var configState by mutableStateOf<BeaconConfig?>(null)

    val enabled: Boolean get() = inited && Beacon.isEnabled
    val analytics: Boolean get() = analyticsState
    val config: BeaconConfig? get() = configState

    /** false 时 slot()/slots() 不返回任何槽位 */
    val showSlots: Boolean = true

    /**
     * Snapshot lists so observing UI recomposes when fetch adds notices; this object only ever
     * adds to them.
     */
    val dialogQueue = mutableStateListOf<Notice>()
    val banners = mutableStateListOf<Notice>()

    /** 单槽位置当前抽中的槽 */
    private val picked = HashMap<String, Slot>()

    /** 多槽位置当前的排序结果 */
    private val pickedMulti = HashMap<String, List<Slot>>()

    val MULTI_POSITIONS: Set<String> = setOf("repo_list")

    /** 会话内去重：每会话每槽只上报一次曝光 */
    private val sessionSeen = HashSet<String>()

    /** 关闭槽位后递增，让读取槽位的调用方重组 */
    private var slotRev by mutableStateOf(0)

    /**
     * A second call returns at once because of inited.
     */
    fun init(app: Application) {
        if (inited) return
        Beacon.init(app, Beacon.Options(
            "https://telemetry.example",
            "calredor",
            "",
            194L,
            "android",
            // 版本名带 alpha/beta 后缀时走 beta 轨道
            if (Regex("alpha|beta", RegexOption.IGNORE_CASE)
                    .containsMatchIn("2.1.4-alpha.2")) "beta" else "stable",
            false
        ))
        appCtx = app.applicationContext
        // Runs before any dismissal lookup so stale per-slot keys never linger next to the
        // day-prefixed set.
        clearLegacyDismiss(appCtx!!)
        inited = true // 先置位，否则下面的 enabled 判断恒为 false
        analyticsState = Beacon.isAnalyticsEnabled()
        // 必要层只在已同意后开启
        Beacon.setEssentialEnabled(enabled && !consentNeeded(app))
        // With the SDK off, stop here: config stays null, so notice and slot queries return empty,
        // and no crash hook is installed.
        if (!enabled) return
        configState = Beacon.config // 先用缓存配置，不等网络
        installCrashHook()
        fetch()
    }

    /** 拉配置；公告每会话只入队一次 */
    fun fetch() {
        if (!enabled) return
        // The callback replaces config and drops cached picks, so slot() and slots() redraw
        // against the new slot list.
        Beacon.fetchConfig { cfg ->
            configState = cfg
            synchronized(picked) { picked.clear() }
            synchronized(pickedMulti) { pickedMulti.clear() }
            // A null cfg leaves queued false, so a later successful fetch can still enqueue
            // notices.
            if (!queued && cfg != null) {
                queued = true
                val live = Beacon.pendingNotices().filter { it.force != "block" } // block 类由 blockingNotice() 处理
                // Ack-forced notices go to dialogs whatever their style, sorted by style name,
                // then newest id first; for example, ids 5 and 9 of one style come out 9, 5.
                dialogQueue.addAll(live.filter { it.style == "dialog" || it.force == "ack" }
                    .sortedWith(compareBy<Notice> { it.style }.thenByDescending { it.id }))
                // Ack notices are excluded here because they were already queued as dialogs.
                banners.addAll(live.filter { it.style == "banner" && it.force != "ack" }
                    .sortedByDescending { it.id })
            }
        }
    }

    /** 公告状态交由 Beacon 记录 */
    fun noticeShown(n: Notice) { Beacon.markNoticeShown(n) }
    fun noticeMuted(n: Notice) { Beacon.markNoticeMuted(n) }
    fun noticeAcked(n: Notice) { Beacon.markNoticeAcked(n) }

    /** 返回首条未过期的 block 类公告（无 end = 一直有效） */
    fun blockingNotice(): Notice? {
        if (!enabled) return null
        val c = config ?: return null
        val now = System.currentTimeMillis()
        return c.notices.firstOrNull {
            // An end in the past skips the notice; for example, end 1000 with now 2000 is skipped,
            // while a null end always counts as live.
            it.force == "block" && (endOf(c, it.id)?.let { end -> end > now } ?: true)
        }
    }

    /** 从 raw 中读取该公告的 end 时间戳 */
    private fun endOf(c: BeaconConfig, id: Long): Long? {
        val arr = c.raw.optJSONArray("notices") ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optLong("id") != id) continue
            // Both a JSON null and an absent end map to null, which blockingNotice treats as no
            // expiry.
            return if (o.isNull("end") || !o.has("end")) null else o.optLong("end")
        }
        return null
    }

    fun noticeClick(n: Notice, button: String) { Beacon.reportNoticeClick(n, button) }

    /** 反馈：元数据最多取 8 项 */
    fun sendFeedback(content: String, contact: String?, meta: Map<String, Any?>,
                     files: List<Any>, cb: (Boolean, String?) -> Unit) {
        if (!enabled) { cb(false, "disabled"); return }
        // Takes the first 8 entries in map order, then drops null values, so 8 entries with 2
        // nulls send 6.
        val top = meta.entries.take(8).mapNotNull { e -> e.value?.let { e.key to it } }.toMap()
        Beacon.sendFeedback(content, contact, top, files, cb)
    }

    fun slotViewed(s: Slot, position: String = s.position) {
        val ctx = appCtx ?: return
        val key = "${s.id}|$position"
        // Session dedup comes first, so repeat views in one session return before touching
        // preferences.
        synchronized(sessionSeen) { if (!sessionSeen.add(key)) return }
        // 按天去重：存的 key 带日期，只保留当天的记录
        val day = today()
        val sp = Prefs.main(ctx)
        val seen = sp.getStringSet(K_SEEN, emptySet())!!
        if ("$day|$key" in seen) return
        // The rewrite keeps only today's entries plus the new one, so the stored set never holds
        // more than the current day.
        sp.edit().putStringSet(K_SEEN, seen.filter { it.startsWith("$day|") }.toSet() + "$day|$key").apply()
        Beacon.reportSlotView(s)
    }

    /** 今日已关闭的 "id|position" 集合 */
    private fun dismissedIdsToday(ctx: Context): Set<String> {
        // The trailing bar makes removePrefix leave exactly "id|position".
        val day = "${today()}|"
        return Prefs.main(ctx).getStringSet(K_DISMISS_IDS, emptySet())!!
            .filter { it.startsWith(day) }.map { it.removePrefix(day) }.toSet()
    }

    /** 取某位置的单个槽：已抽中且今日未关闭则沿用，否则重新抽 */
    fun slot(position: String): Slot? {
        slotRev // 读取以便关闭槽位后重组
        if (!enabled || !showSlots) return null
        if (isSponsor) return null // 赞助者不显示槽位
        val c = config ?: return null
        val ctx = appCtx ?: return null
        synchronized(picked) {
            val cur = picked[position]
            // A cached pick is reused unless it was dismissed today; after a dismissal, the fresh
            // draw below already excludes it.
            if (cur != null && "${cur.id}|$position" !in dismissedIdsToday(ctx)) return cur
            val fresh = pickFresh(ctx, c, position)
            // Removing on null keeps a now-empty position from holding a stale pick.
            if (fresh != null) picked[position] = fresh else picked.remove(position)
            return fresh
        }
    }

    /** 在今日未关闭的最高 priority 槽中按 weight 加权抽一个 */
    private fun pickFresh(ctx: Context, c: BeaconConfig, position: String): Slot? {
        val dim = dismissedIdsToday(ctx)
        val valid = c.slots.filter { it.position == position && "${it.id}|$position" !in dim }
        if (valid.isEmpty()) return null
        val top = valid.maxOf { it.priority }
        val cand = valid.filter { it.priority == top }
        // Weights below 1 count as 1. For example, weights 3 and 0 give a total of 4, and roll
        // 0..3 picks the first slot for 0 to 2 and the second for 3.
        var roll = (Math.random() * cand.sumOf { Math.max(1, it.weight) }).toInt()
        for (s in cand) { roll -= Math.max(1, s.weight); if (roll < 0) return s }
        // Reached only if the loop ends without roll dropping below zero.
        return cand.last()
    }

    /** 按 weight 加权的无放回随机排序 */
    private fun weightedShuffle(list: List<Slot>): List<Slot> {
        val pool = list.toMutableList()
        val out = ArrayList<Slot>(list.size)
        while (pool.isNotEmpty()) {
            // Same weighting as pickFresh, but each drawn slot leaves the pool, so heavier slots
            // tend to come earlier; idx falls back to the last slot.
            var roll = Math.random() * pool.sumOf { Math.max(1, it.weight) }
            var idx = pool.lastIndex
            for ((i, s) in pool.withIndex()) {
                roll -= Math.max(1, s.weight)
                if (roll < 0.0) { idx = i; break }
            }
            out.add(pool.removeAt(idx))
        }
        return out
    }

    /** 取某位置的全部槽：按 priority 降序分组，组内加权洗牌，结果缓存到下次拉配置；过滤今日已关闭的 */
    fun slots(position: String): List<Slot> {
        slotRev // 读取以便关闭槽位后重组
        if (!enabled || !showSlots) return emptyList()
        if (isSponsor) return emptyList()
        val c = config ?: return emptyList()
        val ctx = appCtx ?: return emptyList()
        val list = synchronized(pickedMulti) {
            // The order is computed once per position and reused until fetch clears pickedMulti,
            // so it stays stable across recompositions.
            pickedMulti.getOrPut(position) {
                c.slots.filter { it.position == position }
                    .groupBy { it.priority }
                    .toSortedMap(compareByDescending<Int> { it })
                    .values
                    .flatMap { weightedShuffle(it) }
            }
        }
        // Dismissals are filtered after the cached order, so closing one slot does not reshuffle
        // the rest.
        val dim = dismissedIdsToday(ctx)
        return list.filter { "${it.id}|$position" !in dim }
    }

    private val beaconApp: String get() = "calredor".ifBlank { "calredor" }

    private fun iid(): String = Beacon.installId()

    /** 安装 id；未启用或异常时为 null */
    val deviceId: String? get() = if (enabled) runCatching { iid() }.getOrNull() else null

    /** 赞助到期时间戳（毫秒），未启用为 0 */
    val sponsorUntil: Long
        get() {
            config // 读取以便配置变化时重组
            return if (enabled) Beacon.sponsorUntil() ?: 0L else 0L
        }

    /** 是否处于赞助期 */
    val isSponsor: Boolean get() = enabled && sponsorUntil > System.currentTimeMillis()

    /** 赞助下单链接：指定 plan 时带 &plan_id=；SDK 未给出时回落到爱发电下单页 */
    fun donateUrl(planId: String?): String = (if (enabled) Beacon.sponsorOrderUrl(planId) else null)
        ?: ("https://afdian.com/order/create?product_type=0" +
            (planId?.takeIf { it.isNotBlank() }?.let { "&plan_id=$it" }.orEmpty()))

    /**
     * code is empty on success and otherwise an error such as not_configured or network; fields
     * the outcome does not fill keep their defaults.
     */
    data class BindResult(val code: String, val until: Long = 0, val maxDevices: Int = 3, val expire: Long = 0, val evicted: Int = 0, val nextAt: Long = 0)

    /** 绑定赞助订单号：最多等 20 秒，超时或无结果记为 network */
    fun bindSponsor(orderNo: String): BindResult {
        if (!enabled) return BindResult("not_configured")
        val done = CountDownLatch(1)
        var res: SponsorBindResult? = null
        Beacon.bindSponsor(orderNo) { r -> res = r; done.countDown() }
        // Blocks the calling thread for up to 20 seconds waiting for the SDK callback.
        if (!done.await(20, TimeUnit.SECONDS)) return BindResult("network")
        val r = res ?: return BindResult("network")
        // config is refreshed from the SDK cache on success, so sponsorUntil and isSponsor readers
        // recompose.
        if (r.ok) configState = Beacon.config // 成功后立即刷新配置
        return if (r.ok) BindResult("", until = r.until ?: 0, evicted = r.evicted)
               else BindResult(r.error ?: "network", nextAt = r.nextAt ?: 0)
    }

    /** 关闭某位置的槽，当日不再显示 */
    fun dismissSlotItem(s: Slot, position: String = s.position) {
        val ctx = appCtx ?: return
        val day = today(); val sp = Prefs.main(ctx)
        val set = sp.getStringSet(K_DISMISS_IDS, emptySet())!!
        // Prunes other days' entries on the same write, so dismissals reset when today() changes.
        sp.edit().putStringSet(K_DISMISS_IDS, set.filter { it.startsWith("$day|") }.toSet() + "$day|${s.id}|$position").apply()
        slotRev++ // 触发重组，补上下一条
    }

    fun openSlot(ctx: Context, s: Slot) {
        Beacon.openSlot(ctx, s)
    }

    // 清理旧版按槽位存的 slot_dismiss_* 键
    private fun clearLegacyDismiss(ctx: Context) {
        val sp = Prefs.main(ctx)
        // Collects the keys first, then removes them in one edit.
        val legacy = sp.all.keys.filter { it.startsWith(K_DISMISS) && it != K_DISMISS_IDS }
        if (legacy.isNotEmpty()) sp.edit().apply { legacy.forEach { remove(it) } }.apply()
    }

    /**
     * Uses the default time zone, so dedup and dismissals roll over at local midnight.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /** 已同意的版本低于 CONSENT_VERSION 时需弹同意框 */
    fun consentNeeded(ctx: Context): Boolean =
        Prefs.main(ctx).getInt(K_CONSENT, 0) < CONSENT_VERSION

    /** 记录同意版本；必要层随 enabled 开启，统计层按用户选择 */
    fun acceptConsent(ctx: Context, stats: Boolean) {
        Prefs.main(ctx).edit().putInt(K_CONSENT, CONSENT_VERSION).apply()
        // The essential layer turns on only when enabled; a disabled SDK stays off even after
        // consent.
        Beacon.setEssentialEnabled(enabled)
        setAnalytics(stats)
        L.i("同意弹窗 v2：已同意，匿名统计=" + (stats && enabled))
    }

    /**
     * analyticsState mirrors the effective value, so asking for true while disabled leaves it
     * false.
     */
    fun setAnalytics(on: Boolean) { Beacon.setAnalyticsEnabled(on && enabled); analyticsState = on && enabled }

    /** 匿名统计事件：仅在启用且已开统计时上报，失败不影响主流程 */
    fun event(name: String, props: Map<String, Any> = emptyMap()) {
        if (!enabled || !analytics) return
        // Exceptions from tracking are swallowed.
        runCatching { Beacon.track(name, props) }
    }

    /** 崩溃上报：异常类名、是否主线程及最多 3 个本应用栈帧，随后交回原处理器 */
    private fun installCrashHook() {
        // The previous handler is kept and always called last, even if reporting throws, because
        // the report runs inside runCatching.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                if (Beacon.isAnalyticsEnabled()) { // 仅在统计层开启时上报
                    // 沿 cause 链最多 5 层，收集最多 3 个本应用的栈帧
                    val frames = arrayListOf<String>()
                    var th: Throwable? = e
                    var depth = 0
                    // Walks at most 5 throwables in the cause chain and stops early once 3 app
                    // frames are found.
                    while (th != null && frames.size < 3 && depth++ < 5) {
                        for (f in th.stackTrace) {
                            val cls = f.className
                            if (cls.startsWith("com.ixvirel.calredor")) {
                                // Each frame becomes "Class.method:line" without the package
                                // prefix, cut to 100 characters.
                                frames += "${cls.removePrefix("com.ixvirel.calredor.")}.${f.methodName}:${f.lineNumber}".take(100)
                                if (frames.size >= 3) break
                            }
                        }
                        th = th.cause
                    }
                    val kv = linkedMapOf(
                        "class" to e.javaClass.name.take(100),
                        "thread" to if (t.name == "main") "main" else "",
                    )
                    frames.forEachIndexed { i, f -> kv["${i + 1}"] = f }
                    Beacon.trackSync("\$crash", kv) // 同步发送，进程退出前完成
                }
            }
            prev?.uncaughtException(t, e)
        }
    }

    /** 是否主进程；取不到进程名时按主进程处理 */
    fun isMainProcess(app: Application): Boolean {
        // Below API 28, the name is read from /proc/self/cmdline with NUL padding trimmed, and a
        // read failure gives null.
        val processName = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
            else runCatching { File("/proc/self/cmdline").readText().trim('\u0000') }.getOrNull()
        return processName == null || processName == app.packageName
    }

}
