/*
 * Collects app events, sends them in batches to a server and reads remote config that drives
 * notices, banners, ad slots, update prompts and sponsor status. `track` and `trackSync` check two
 * consent switches stored in SharedPreferences, then add events to an in-memory queue guarded by
 * its own monitor and mirrored to a JSON file in filesDir. `flushNow` runs only on the single
 * "beacon" thread and uploads the queue in batches of limited size. It is triggered every 300 s,
 * when the queue reaches 50 events, when the app goes to the background and on `flush`. `init`
 * must run before anything else, because `prefs`, `app` and `opts` are set only there.
 */
package com.ixvirel.beacon

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Beacon Android SDK 入口。
 *
 * 用法：
 *   Beacon.init(this, Beacon.Options(
 *       baseUrl = "https://beacon.example",
 *       appId = "xxx", clientKey = "<clientKey>",
 *       versionCode = BuildConfig.VERSION_CODE.toLong(),
 *       channel = "huawei"))
 *   Beacon.track("purchase", mapOf("amount" to 6.0))
 *   Beacon.fetchConfig { it?.flag("x_enabled", false) }
 */
object Beacon {

    /**
     * Configuration given to `init`: `baseUrl` and `appId` form every endpoint in `u`, and
     * `clientKey` goes with every request. If any of these three is blank, the SDK stays off.
     */
    class Options(
        val baseUrl: String,
        val appId: String,
        val clientKey: String,
        val versionCode: Long,
        val channel: String = "",
        val track: String = "stable",
        val debug: Boolean = false,
        val sponsorPublicKey: String =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEo9nVkReXAI+NQT0vG91+i9yLrk7Qt3ZGrPeB8hlyZgoxOQFsAUX5idzJg9NgehsK6ozxmXXLUtHgWogLXvdmSg==",
        val versionName: String? = null,  // 默认自动取 PackageInfo.versionName
        val coalesce: Boolean = true,     // 事件归并，默认开；Remote Config beacon_coalesce 可关
    )

    /**
     * Most events per upload, and the queue size at which `enqueue` compacts and flushes at once.
     */
    private const val BATCH = 50
    /**
     * Hard cap on queued events; the oldest are dropped first once it is exceeded.
     */
    private const val MAX_QUEUE = 500
    /**
     * Budget for one /events body, counted in string characters, not encoded bytes.
     */
    private const val MAX_BODY = 15_000
    /**
     * A gap of more than 30 minutes between activity timestamps starts a new session id.
     */
    private const val SESSION_TIMEOUT = 30 * 60 * 1000L
    private const val FLUSH_INTERVAL_S = 300L
    private const val LEFTOVER_DELAY_S = 30L
    private const val TAG = "Beacon"

    /**
     * `app` and `prefs` are set even when the options are rejected, so the consent switches still
     * work on a disabled SDK.
     */
    private lateinit var app: Context
    private lateinit var prefs: SharedPreferences
    /**
     * Null means `init` was not called or rejected the options; most entry points return early on
     * null.
     */
    private var opts: Options? = null
    /**
     * Queue loading, file writes and all network calls run one at a time on this thread.
     * `trackSync` detects it by the name "beacon".
     */
    private val io: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "beacon").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Oldest event is at index 0. Each entry is {"n": name, "t": millis, "p": props}. Every access
     * holds `synchronized(queue)`.
     */
    private val queue = ArrayList<JSONObject>()
    @Volatile var config: BeaconConfig? = null
        private set
    private var sessionId = ""
    private var lastActive = 0L
    /**
     * Number of currently started activities, kept by `Lifecycle` to detect foreground and
     * background.
     */
    private var started = 0
    /**
     * Caches the PackageManager version name, including an empty result, so the lookup happens
     * only once.
     */
    private var vnCache: String? = null

    /** 必须最早调用（Application.onCreate）。 */
    @JvmStatic
    fun init(context: Context, options: Options) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("beacon", Context.MODE_PRIVATE)
        // Returning here leaves `opts` null, so `track`, `flush` and the network calls become
        // no-ops or report failure.
        if (options.baseUrl.isBlank() || options.clientKey.isBlank() || options.appId.isBlank()) {
            log("baseUrl / appId / clientKey 为空，SDK 已关闭"); return
        }
        opts = options
        // 读上次缓存的 Remote Config
        prefs.getString("config", null)?.let { runCatching { config = BeaconConfig(JSONObject(it)) } }
        // The saved queue is read off the caller's thread. If it held events, they are sent after
        // 30 s instead of waiting for the 300 s timer.
        io.execute {
            loadQueue()
            if (synchronized(queue) { queue.isNotEmpty() })
                io.schedule({ flushNow() }, LEFTOVER_DELAY_S, TimeUnit.SECONDS)
        }
        (app as? Application)?.registerActivityLifecycleCallbacks(Lifecycle)
        // First periodic flush runs 300 s after init, then 300 s after each previous run ends.
        io.scheduleWithFixedDelay({ flushNow() }, FLUSH_INTERVAL_S, FLUSH_INTERVAL_S, TimeUnit.SECONDS)
    }

    /** 匿名分析开关，默认关。Essential 见 [setEssentialEnabled]。 */
    @JvmStatic fun setAnalyticsEnabled(enabled: Boolean) {
        if (!::prefs.isInitialized) return
        prefs.edit().putBoolean("analytics", enabled).apply()
        // Turning a switch off purges events that are no longer allowed and rewrites the file.
        // Turning it on changes nothing in the queue.
        if (!enabled) io.execute { dropQueued(); saveQueue() }
    }
    /**
     * Defaults to false, so nothing is tracked until the app turns a switch on.
     */
    @JvmStatic fun isAnalyticsEnabled(): Boolean = if (::prefs.isInitialized) prefs.getBoolean("analytics", false) else false

    /**
     * Essential 开关，默认关。开启后即使分析关闭，也上报启动/公告/广告位等必要事件。
     */
    @JvmStatic fun setEssentialEnabled(enabled: Boolean) {
        if (!::prefs.isInitialized) return
        prefs.edit().putBoolean("essential", enabled).apply()
        if (!enabled) io.execute { dropQueued(); saveQueue() }
    }
    @JvmStatic fun isEssentialEnabled(): Boolean = if (::prefs.isInitialized) prefs.getBoolean("essential", false) else false

    /**
     * With analytics off and essential on, only these names pass. `$screen`, `$notice_ack`,
     * `$banner_view` and `$update_view`, for example, are then dropped.
     */
    private val ESSENTIAL = setOf("\$launch", "\$notice_view", "\$notice_click", "\$slot_view", "\$slot_click")

    /** 两开关都关时的拦截：本 SDK 全部上报入口过此处。 */
    private fun allowed(name: String): Boolean =
        isAnalyticsEnabled() || (isEssentialEnabled() && name in ESSENTIAL)

    /** 同意状态收紧时丢弃队内不再允许的事件。 */
    private fun dropQueued(): Boolean = synchronized(queue) {
        // Example: a=false, e=true keeps only ESSENTIAL names; a=true removes nothing; both false
        // empties the queue. Returns whether anything was removed.
        val a = isAnalyticsEnabled(); val e = isEssentialEnabled()
        queue.removeAll { !a && !(e && (it.optString("n") in ESSENTIAL)) }
    }

    /** 稳定匿名 ID，清数据后重置。 */
    @JvmStatic fun installId(): String {
        // 16 random bytes encode to a 22-character URL-safe string with no padding. It is stored
        // once and reused until removed by `forgetMe` or cleared app data.
        prefs.getString("iid", null)?.let { return it }
        val b = ByteArray(16); SecureRandom().nextBytes(b)
        val id = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        prefs.edit().putString("iid", id).apply()
        return id
    }

    /** 记录事件（非阻塞、线程安全、离线可用）。 */
    @JvmStatic
    fun track(name: String, props: Map<String, Any> = emptyMap()) {
        // Consent is checked on the caller's thread at call time; later changes are applied to the
        // queue by `dropQueued`.
        if (opts == null || !allowed(name)) return
        val now = System.currentTimeMillis()
        touchSession(now)
        val p = JSONObject()
        // Only the first 10 map entries are kept. Strings are cut to 100 chars, and other value
        // types such as lists or maps are silently left out.
        for ((k, v) in props.entries.take(10)) when (v) {
            is String -> p.put(k, v.take(100))
            is Number, is Boolean -> p.put(k, v)
        }
        val e = JSONObject().put("n", name).put("t", now).put("p", p)
        // Returns immediately; compaction, saving and any flush happen in `enqueue` on the beacon
        // thread.
        io.execute { enqueue(e) }
    }

    /**
     * 关键事件同步埋点：在 beacon 线程入队并同步落盘，最多等待 timeoutMs；
     * 超时或失败时在当前线程直接入队落盘。不发起网络请求。
     * 普通事件仍用异步 track。
     */
    @JvmStatic
    fun trackSync(name: String, props: Map<String, Any> = emptyMap(), timeoutMs: Long = 1500L) {
        // Unlike `track`, this does not refresh the session.
        if (opts == null || !allowed(name)) return
        val p = JSONObject()
        for ((k, v) in props.entries.take(10)) when (v) {
            is String -> p.put(k, v.take(100))
            is Number, is Boolean -> p.put(k, v)
        }
        val e = JSONObject().put("n", name).put("t", System.currentTimeMillis()).put("p", p)
        // Unlike `enqueue`, this skips compaction and never triggers a flush; it trims the oldest
        // events and saves the file straight away.
        val attach = Runnable { synchronized(queue) {
            queue.add(e)
            while (queue.size > MAX_QUEUE) queue.removeAt(0)
        }; saveQueue() }
        // On the beacon thread, submitting and then waiting would block the only worker on itself,
        // so the task runs inline.
        if (Thread.currentThread().name == "beacon") { attach.run(); return }
        // If the executor refuses the task, the event is attached on the calling thread instead.
        val f = runCatching { io.submit(attach) }.getOrNull() ?: run { runCatching { attach.run() }; return }
        // `cancel(false)` succeeds only if the task has not started, so after a timeout the event
        // is added exactly once, either by the queued task or here.
        runCatching { f.get(timeoutMs, TimeUnit.MILLISECONDS) }
            .onFailure { if (f.cancel(false)) runCatching { attach.run() } }
    }

    /** 页面/屏幕访问（等价 track("$screen")）。 */
    @JvmStatic fun screen(name: String) = track("\$screen", mapOf("name" to name))

    /** 立即异步上报一批。 */
    @JvmStatic fun flush() { if (opts != null) io.execute { flushNow() } }

    /** 请求服务端删除本机数据；成功后清除本地 iid 与队列。 */
    @JvmStatic
    fun forgetMe(callback: ((Boolean) -> Unit)? = null) {
        // Without `init`, the callback still runs on the main thread with false.
        val o = opts ?: run { callback?.let { main.post { it(false) } }; return }
        val iid = installId()
        io.execute {
            val ok = runCatching {
                val r = Http.request(u(o, "/forget"), "POST", o.clientKey,
                    JSONObject().put("iid", iid).toString())
                // Only HTTP 200 counts as success; any exception yields false.
                r.code == 200
            }.getOrDefault(false)
            // Removing "iid" makes the next `installId` call create a fresh id. The queue is
            // cleared both in memory and on disk.
            if (ok) { prefs.edit().remove("iid").apply()
                synchronized(queue) { queue.clear() }; saveQueue() }
            callback?.let { main.post { it(ok) } }
        }
    }

    /** 拉取远程配置；成功后 config 更新并缓存，callback 在主线程回调。 */
    @JvmStatic
    fun fetchConfig(callback: ((BeaconConfig?) -> Unit)? = null) {
        val o = opts ?: run { callback?.let { main.post { it(null) } }; return }
        io.execute {
            // `installId` is appended unencoded because URL-safe Base64 uses only characters that
            // need no escaping.
            val q = buildString {
                append("ver=").append(o.versionCode)
                append("&lang=").append(Locale.getDefault().toLanguageTag().enc())
                if (o.channel.isNotEmpty()) append("&ch=").append(o.channel.enc())
                append("&track=").append(o.track.enc())
                append("&iid=").append(installId())
            }
            val r = runCatching {
                // The stored ETag is sent back; a 304 reply keeps the current `config` as is.
                Http.request(u(o, "/config?$q"), "GET", o.clientKey, null,
                    prefs.getString("etag", null))
            }.getOrNull()
            when (r?.code) {
                200 -> runCatching {
                    // A body that fails to parse is swallowed here, leaving the old config and
                    // ETag in place.
                    config = BeaconConfig(JSONObject(r!!.body))
                    // Body and ETag are stored together, so a later 304 always refers to the
                    // cached config.
                    prefs.edit().putString("config", r.body).putString("etag", r.etag).apply()
                }
                304 -> Unit
                else -> log("fetchConfig 失败：${r?.code} ${r?.body}")
            }
            // On failure or 304, the callback receives the previously loaded config, which may be
            // null.
            callback?.let { main.post { it(config) } }
        }
    }

    /** flag 查询（未加载返回 default）。 */
    @JvmStatic fun flag(key: String, default: Boolean) = config?.flag(key, default) ?: default
    @JvmStatic fun flag(key: String, default: Long) = config?.flag(key, default) ?: default
    @JvmStatic fun flag(key: String, default: String) = config?.flag(key, default) ?: default

    /** 当前应展示的公告（按频率、已确认/已静音状态过滤，强制级别高者在前）。 */
    @JvmStatic
    fun pendingNotices(): List<Notice> {
        // `day` counts whole UTC days since the epoch; for example, 90,000,000 ms gives day 1.
        val cfg = config ?: return emptyList()
        val day = System.currentTimeMillis() / 86_400_000L
        return cfg.notices.filter { n ->
            when {
                // Blocking notices are always returned, whatever has been recorded for them.
                n.force == "block" -> true
                // Example: acked at rev 3, the server bumps it to rev 4, and the notice shows
                // again, at most once per process.
                n.force == "ack" -> prefs.getLong("na_${n.id}", -1) != n.rev && !shownThisLaunch.contains(n.id)
                else -> when {
                    // Muting the current rev hides a non-forced notice, whatever its frequency.
                    prefs.getLong("nm_${n.id}", -1) == n.rev -> false
                    n.frequency == "once" -> prefs.getLong("n_${n.id}", -1) != n.rev
                    // A daily notice returns on the first call on a later UTC day than the one
                    // stored by `markNoticeShown`.
                    n.frequency == "daily" -> prefs.getLong("nd_${n.id}", -1) != day
                    else -> !shownThisLaunch.contains(n.id)
                }
            }
        }.sortedBy { when (it.force) { "block" -> 0; "ack" -> 1; else -> 2 } }
    }

    /** 当前 force=block 的公告（直接读 config.notices，不经频率过滤）。 */
    @JvmStatic fun blockingNotice(): Notice? =
        config?.notices?.firstOrNull { it.force == "block" }

    /**
     * Held only in memory, so "per launch" means per process lifetime.
     */
    private val shownThisLaunch = HashSet<Long>()
    @JvmStatic fun markNoticeAcked(n: Notice) {
        prefs.edit().putLong("na_${n.id}", n.rev).apply()
        track("\$notice_ack", mapOf("notice" to n.id))
    }
    @JvmStatic fun markNoticeMuted(n: Notice) {
        prefs.edit().putLong("nm_${n.id}", n.rev).apply()
        track("\$notice_mute", mapOf("notice" to n.id))
    }
    @JvmStatic fun markNoticeShown(n: Notice) {
        shownThisLaunch.add(n.id)
        // Both the rev and the day are written for every notice, whatever its frequency.
        prefs.edit().putLong("n_${n.id}", n.rev).putLong("nd_${n.id}", System.currentTimeMillis() / 86_400_000L).apply()
        track("\$notice_view", mapOf("notice" to n.id))
    }
    @JvmStatic fun reportNoticeClick(n: Notice, button: String) =
        track("\$notice_click", mapOf("notice" to n.id, "button" to button))

    /** 弹原生公告窗（仅 dialog 样式或 force 非 none 的公告）。 */
    @JvmStatic fun showNotices(activity: Activity) =
        Ui.showNotices(activity, pendingNotices().filter { it.style == "dialog" || it.force != "none" })

    /** 当前 Banner 列表（未加载为空）。 */
    @JvmStatic fun banners(): List<Banner> = config?.banners ?: emptyList()
    /**
     * Each banner id is reported as viewed at most once per process; `add` returns false for
     * repeats.
     */
    private val bannerSeen = HashSet<Long>()
    @JvmStatic fun reportBannerView(b: Banner) { if (bannerSeen.add(b.id)) track("\$banner_view", mapOf("banner" to b.id)) }
    @JvmStatic fun reportBannerClick(b: Banner) = track("\$banner_click", mapOf("banner" to b.id))
    /** 点 Banner：上报点击；有 popup 且 context 为 Activity 时弹窗，否则打开 url。 */
    @JvmStatic fun openBanner(context: Context, b: Banner) {
        reportBannerClick(b)
        // A popup needs an Activity. Otherwise the url is opened if present, and nothing happens
        // if it is null.
        if (b.popup.isNotBlank() && context is Activity) Ui.showBannerPopup(context, b)
        else b.url?.let { Ui.openUrl(context, it) }
    }

    /** 加载图片（按 maxWidthPx 限宽）。 */
    @JvmStatic fun loadImage(url: String, maxWidthPx: Int = 1080, callback: (Bitmap) -> Unit) =
        Images.load(url, maxWidthPx, callback)

    /** 取指定位置的广告位（无则 null，未加载返回 null）。 */
    @JvmStatic fun pickSlot(position: String): Slot? = config?.pickSlot(position)
    /**
     * Slot view and click are ESSENTIAL names, so they are sent even with analytics off when
     * essential is on.
     */
    @JvmStatic fun reportSlotView(s: Slot) = track("\$slot_view", mapOf("slot" to s.id, "pos" to s.position))
    @JvmStatic fun reportSlotClick(s: Slot) = track("\$slot_click", mapOf("slot" to s.id, "pos" to s.position))
    @JvmStatic fun openSlot(context: Context, s: Slot) { reportSlotClick(s); s.url?.let { Ui.openUrl(context, it) } }

    /** 当前更新信息（config 未加载为 null）。 */
    @JvmStatic fun update(): Update? = config?.update

    /** 弹原生检查更新窗；返回是否弹出。非强更且用户跳过该版本时不弹（ignoreSkipped 除外）。 */
    @JvmStatic
    fun showUpdateDialog(activity: Activity, ignoreSkipped: Boolean = false): Boolean {
        val u = update() ?: return false
        // Forced updates ignore the stored skip, as does `ignoreSkipped`.
        if (!u.force && !ignoreSkipped) {
            val skipped = prefs.getLong("skip", -1)
            if (skipped == u.versionCode) return false
        }
        track("\$update_view", mapOf("to" to u.versionCode))
        // The lambda records this versionCode as skipped; when it is called is up to
        // `Ui.showUpdate`.
        Ui.showUpdate(activity, u) { prefs.edit().putLong("skip", u.versionCode).apply() }
        return true
    }

    // ── 赞助者 ──

    /** 公开赞助者列表（主线程回调，未接入/失败为 null）。 */
    @JvmStatic
    fun fetchSponsors(callback: (SponsorWall?) -> Unit) {
        val o = opts ?: run { main.post { callback(null) }; return }
        io.execute {
            val r = runCatching {
                Http.request(u(o, "/sponsors"), "GET", o.clientKey)
            }.getOrNull()
            // A non-200 code, a network error or bad JSON all give the callback null.
            val wall = if (r?.code == 200) {
                runCatching { SponsorWall.parse(JSONObject(r!!.body)) }.getOrNull()
            } else null
            main.post { callback(wall) }
        }
    }

    /**
     * 本机赞助者到期时间（非赞助者、已过期或验签失败为 null）。
     * 用 Options.sponsorPublicKey 在本地校验 config 中的签名。
     */
    @JvmStatic
    fun sponsorUntil(): Long? {
        // The signature is verified again on every call; no result is cached.
        val o = opts ?: return null
        val cfg = config ?: return null
        val sp = cfg.raw?.optJSONObject("sponsor") ?: return null
        val until = sp.optLong("until"); val iat = sp.optLong("iat"); val sig = sp.optString("sig")
        // `until` is compared with `currentTimeMillis`, so it must be epoch milliseconds; a past
        // or missing value returns null.
        if (until <= System.currentTimeMillis() || sig.isEmpty()) return null
        return if (SponsorSig.verify(o.sponsorPublicKey, o.appId, installId(), until, iat, sig)) until else null
    }

    @JvmStatic fun isSponsor(): Boolean = sponsorUntil() != null

    /** 爱发电下单链接，custom_order_id 为 `<appId>:<installId>`。 */
    @JvmStatic
    fun sponsorOrderUrl(planId: String? = null): String? {
        val o = opts ?: return null
        // An optional plan parameter goes first, with its own trailing '&'.
        val plan = if (planId.isNullOrEmpty()) "" else "plan_id=${planId.enc()}&"
        return "https://afdian.com/order/create?$plan" +
            "product_type=0&custom_order_id=${(o.appId + ":" + installId()).enc()}"
    }

    /** 绑定赞助订单：POST sponsors/bind → 成功则清 etag 并重拉 config → 回调主线程（ok/until 或 error+nextAt）。 */
    @JvmStatic
    fun bindSponsor(orderNo: String, callback: (SponsorBindResult) -> Unit) {
        val o = opts ?: run { main.post { callback(SponsorBindResult(false, null, 0, "disabled", null)) }; return }
        io.execute {
            val r = runCatching {
                Http.request(u(o, "/sponsors/bind"), "POST", o.clientKey,
                    JSONObject().put("iid", installId()).put("order_no", orderNo.trim()).toString())
            }.getOrNull()
            // Error bodies are parsed too, so the server's "error" and "next_at" reach the
            // callback. A missing or unparsable body gives "network".
            val j = runCatching { JSONObject(r!!.body) }.getOrNull() ?: JSONObject()
            val result = if (r?.code == 200)
                SponsorBindResult(true, j.optLong("until"), j.optInt("evicted"), null, null)
            else SponsorBindResult(false, null, 0, j.optStringOrNull("error") ?: "network",
                if (j.has("next_at")) j.optLong("next_at") else null)
            if (result.ok) {
                // Dropping the ETag forces a full 200 response, so the new sponsor block is loaded
                // instead of a 304.
                prefs.edit().remove("etag").apply()
                // `fetchConfig` already calls back on the main thread; the inner post delivers the
                // result there after `config` has been updated.
                fetchConfig { main.post { callback(result) } }  // 重拉 config 后再回调
            } else main.post { callback(result) }
        }
    }

    // ── 意见反馈 ──

    /**
     * 提交反馈。files 为 File 或 Uri（最多取 5 个），有附件时以 multipart 上传。
     * meta 最多取 8 项。callback 在主线程回调（ok, error）。
     */
    @JvmStatic
    fun sendFeedback(
        content: String,
        contact: String? = null,
        meta: Map<String, Any> = emptyMap(),
        files: List<Any> = emptyList(),
        callback: ((Boolean, String?) -> Unit)? = null,
    ) {
        val o = opts ?: run { callback?.let { main.post { it(false, "disabled") } }; return }
        io.execute {
            // Model and SDK level are added first, so a caller meta key "model" or "sdk"
            // overwrites them. Only the first 8 primitive entries are kept.
            val m = JSONObject().put("model", Build.MODEL ?: "").put("sdk", Build.VERSION.SDK_INT)
            for ((k, v) in meta.entries.take(8)) when (v) {
                is String, is Number, is Boolean -> m.put(k, v)
            }
            val body = JSONObject().put("content", content).put("ver", o.versionCode).put("meta", m)
            contact?.takeIf { it.isNotBlank() }?.let { body.put("contact", it) }
            // The install id is attached only with analytics consent, so feedback otherwise stays
            // anonymous.
            if (isAnalyticsEnabled()) body.put("iid", installId())
            // Only the first 5 items are considered. Non-File, non-Uri items and paths that are
            // not regular files are dropped silently.
            val atts = files.take(5).mapNotNull { attachment(it) }
            val r = runCatching {
                // Without attachments the fields go as JSON; with attachments they go as multipart
                // strings, with meta serialized as JSON text.
                if (atts.isEmpty()) {
                    Http.request(u(o, "/feedback"), "POST", o.clientKey, body.toString())
                } else {
                    val fields = mutableMapOf(
                        "content" to content, "ver" to o.versionCode.toString(),
                        "meta" to m.toString())
                    contact?.takeIf { it.isNotBlank() }?.let { fields["contact"] = it }
                    if (isAnalyticsEnabled()) fields["iid"] = installId()
                    Http.multipart(u(o, "/feedback"), o.clientKey, fields, atts)
                }
            }.getOrNull()
            val ok = r?.code == 201
            // The error is null on success, "network" on exception, and otherwise the server's
            // error plus the code, e.g. "bad (400)", or just "500" if none.
            val err = if (ok) null else if (r == null) "network" else
                runCatching { JSONObject(r.body).optString("error") }.getOrNull().orEmpty()
                    .let { if (it.isEmpty()) "${r.code}" else "$it (${r.code})" }
            callback?.let { main.post { it(ok, err) } }
        }
    }

    /** 附件项（File 或 Uri）→ (文件名, 流提供者)；流在上传时才打开。 */
    private fun attachment(f: Any): Pair<String, () -> InputStream>? = when (f) {
        is File -> if (f.isFile) f.name to { FileInputStream(f) } else null
        is Uri -> {
            // The display name is looked up first, then the URI's last path segment, then "file".
            val name = runCatching {
                app.contentResolver.query(f, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                    null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: f.lastPathSegment ?: "file"
            // The stream is opened only when the uploader calls this; a null stream becomes
            // FileNotFoundException.
            name to { app.contentResolver.openInputStream(f)
                ?: throw FileNotFoundException(f.toString()) }
        }
        else -> null
    }

    // ── 内部 ──

    private fun u(o: Options, path: String) = "${o.baseUrl}/v1/${o.appId}$path"

    private fun touchSession(now: Long) {
        // Example: last activity at 10:00 and an event at 10:31 starts a new id. 12 random bytes
        // give 16 characters.
        if (sessionId.isEmpty() || now - lastActive > SESSION_TIMEOUT) {
            val b = ByteArray(12); SecureRandom().nextBytes(b)
            sessionId = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        lastActive = now
    }

    /**
     * A non-blank `Options.versionName` wins; otherwise the package version name is read once and
     * cached.
     */
    private fun versionName(o: Options): String =
        o.versionName?.ifBlank { null } ?: vnCache ?: run {
            val v = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }
                .getOrNull().orEmpty()
            vnCache = v; v
        }

    /**
     * Compaction runs before the hard trim, so merging can save events from being dropped. The
     * file is written before any upload, so events survive a failed flush.
     */
    private fun enqueue(e: JSONObject) {
        val size: Int
        synchronized(queue) {
            queue.add(e)
            if (queue.size > MAX_QUEUE) compactLocked()
            while (queue.size > MAX_QUEUE) queue.removeAt(0)
            if (queue.size >= BATCH) compactLocked()
            size = queue.size
        }
        saveQueue()
        if (size >= BATCH) flushNow()
    }

    // 归并开关 = Options.coalesce 且 Remote Config beacon_coalesce（未加载时视为开）。
    private fun coalesceOn(o: Options): Boolean =
        o.coalesce && (config?.flag("beacon_coalesce", true) ?: true)

    // 调用方须持有 queue 锁；归并后条数不变则不改动队列。
    private fun compactLocked(): Boolean {
        // Returns true only when the queue actually changed; callers save the file only then.
        val o = opts ?: return false
        if (!coalesceOn(o) || queue.size < 2) return false
        val compacted = Coalesce.merge(queue)
        if (compacted === queue || compacted.size == queue.size) return false
        queue.clear(); queue.addAll(compacted); return true
    }

    // 取最早一批（≤BATCH 条、总长不超过 budget）；首条超限也单独成批。
    private fun takeBatch(budget: Int): List<JSONObject> {
        // Example: budget 100 and events of 40 chars each cost 41 apiece: 41, 82, then 123 > 100
        // stops at two. A first event over budget is still taken, so it cannot stall the queue.
        val out: ArrayList<JSONObject>
        synchronized(queue) {
            out = ArrayList(minOf(BATCH, queue.size))
            var bytes = 0
            for (e in queue) {
                if (out.size >= BATCH) break
                // The extra 1 counts the comma between array elements.
                val sz = e.toString().length + 1
                if (out.isNotEmpty() && bytes + sz > budget) break
                out.add(e); bytes += sz
            }
        }
        return out
    }

    /**
     * Called only from tasks on the beacon thread, so batches are never sent concurrently.
     */
    private fun flushNow() {
        val o = opts ?: return
        val analytics = isAnalyticsEnabled()
        // With analytics off and essential on, non-essential events are purged and the rest are
        // still sent. With both off, nothing is sent.
        if (!analytics) { if (isEssentialEnabled()) dropQueued() else return }
        if (synchronized(queue) { compactLocked() }) saveQueue()
        // Sends batches until the queue is empty or a send fails in a retryable way.
        while (true) {
            // Context is rebuilt for each batch. Without a session id, "s" plus the install id is
            // used; OS version and model are sent only with analytics consent.
            val ctx = JSONObject().put("iid", installId())
                .put("sid", sessionId.ifEmpty { "s" + installId() })
                .put("ver", o.versionCode).put("vn", versionName(o)).put("ch", o.channel)
                .put("os", if (analytics) "Android ${Build.VERSION.RELEASE ?: ""}" else "Android")
                .put("dev", if (analytics) Build.MODEL ?: "" else "")
                .put("lang", Locale.getDefault().toLanguageTag())
            // 预留 `,"ev":[]` 的 8 个字符
            val batch = takeBatch(MAX_BODY - 8 - ctx.toString().length)
            // An empty queue ends the flush.
            if (batch.isEmpty()) return
            val body = ctx.put("ev", JSONArray(batch))
            // Any exception maps to -1, which is treated as retryable below.
            val code = runCatching {
                Http.request(u(o, "/events"), "POST", o.clientKey, body.toString()).code
            }.getOrDefault(-1)
            // 2xx is success. Other 4xx codes except 429 drop the batch as rejected. A 429, 5xx or
            // -1 keeps the batch and waits for the next flush.
            when {
                code in 200..299 -> {}
                code in 400..499 && code != 429 -> {}
                else -> { log("events 上报失败：$code，稍后重试"); return }
            }
            // `takeBatch` copied the queue head, so the same number of entries is removed from the
            // front.
            synchronized(queue) { repeat(batch.size) { if (queue.isNotEmpty()) queue.removeAt(0) } }
            saveQueue()
            if (code !in 200..299) log("events 被拒绝：$code")
        }
    }

    // ── 离线队列持久化（beacon_queue.json） ──

    private val queueFile get() = File(app.filesDir, "beacon_queue.json")
    /**
     * A missing file loads nothing; parse errors are swallowed and non-object elements are
     * skipped.
     */
    private fun loadQueue() = runCatching {
        if (!queueFile.exists()) return@runCatching
        val arr = JSONArray(queueFile.readText())
        synchronized(queue) { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(queue::add) }
    }
    private fun saveQueue() = runCatching {
        // Snapshots under the lock and writes outside it, so the disk write does not block `track`
        // callers.
        val snapshot: List<JSONObject> = synchronized(queue) { queue.toList() }
        val arr = JSONArray(snapshot)
        val tmp = File(app.filesDir, "beacon_queue.json.tmp")
        tmp.writeText(arr.toString())
        // Writing to a temp file and renaming it keeps the old file intact if the write fails; if
        // the rename fails, the file is written directly.
        if (!tmp.renameTo(queueFile)) { queueFile.writeText(arr.toString()); tmp.delete() }
    }

    val isEnabled: Boolean get() = opts != null

    private fun String.enc() = URLEncoder.encode(this, "UTF-8")
    /**
     * Also logs when `opts` is null, so the disabled-config message in `init` is always printed.
     */
    private fun log(m: String) { if (opts?.debug != false) Log.d(TAG, m) }

    private object Lifecycle : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(a: Activity) {
            // Going from 0 to 1 started activities means the app came to the foreground.
            started++
            if (started == 1) {
                val now = System.currentTimeMillis()
                // `$launch` is sent only when a new session begins. Example: back after 10 minutes
                // in the background sends nothing; back after 40 minutes sends it.
                if (sessionId.isEmpty() || now - lastActive > SESSION_TIMEOUT) track("\$launch")
                touchSession(now)
            }
        }
        override fun onActivityStopped(a: Activity) {
            // Clamped at zero. On going to the background, the last-active time is recorded and a
            // flush is queued.
            started--
            if (started <= 0) { started = 0; lastActive = System.currentTimeMillis(); flush() }
        }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityDestroyed(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    }
}
