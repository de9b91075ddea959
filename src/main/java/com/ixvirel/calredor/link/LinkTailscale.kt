/*
 * Runs a remote-link node inside a separate :ts process and publishes its progress as TsUi through
 * a StateFlow. init restores the saved switch and checks crash and trust markers before it
 * schedules any automatic start. enable starts a worker that runs bringUp, which loads the
 * installed plugin or fetches a manifest (direct first, then a mirror vote), then downloads and
 * verifies if needed, starts the node and loops in poll. Every enable, disable and host death
 * bumps gen, and each worker thread stops writing state once its own copy no longer matches. On
 * the first running status, onRunning attaches a TsLinkAdapter as TsBridge.current, and
 * dropAdapter detaches it on disable, drop-out or process death.
 */
package com.ixvirel.calredor.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.ixvirel.calredor.CrashGuard
import com.ixvirel.calredor.L
import com.ixvirel.calredor.Prefs
import com.ixvirel.calredor.tr
import com.ixvirel.calredor.ts.TsInterfaces
import com.ixvirel.calredor.ts.TsLinkAdapter
import com.ixvirel.calredor.ts.TsNode
import com.ixvirel.calredor.ts.TsPeer
import com.ixvirel.calredor.ts.TsPlugin
import com.ixvirel.calredor.update.Updater
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/**
 * Tailscale 传音方式：
 * • 插件按需下载（直连或镜像），校验 SHA-256 后在独立进程 :ts 里加载。
 * • 插件在加载 / 启动中崩溃 → 只关闭远程连接，App 本身不受影响。
 * • 本版本还没确认插件能正常运行（或处于安全模式）时不自动启动。
 */
object LinkTailscale {
    /**
     * Phase codes stored in TsUi.phase; the adapter made in onRunning counts only RUNNING as
     * usable.
     */
    const val OFF = 0; const val CHECKING = 1; const val NOT_PUBLISHED = 2
    const val DOWNLOADING = 3; const val STARTING = 4; const val NEEDS_LOGIN = 5
    const val RUNNING = 6; const val ERROR = 7
    /** 自动启动被拦下（安全模式或本版本还没确认插件能正常运行），点「启动」再来 */
    const val PAUSED = 8

    // 插件发布用的固定 tag
    const val PLUGIN_TAG = "ts-plugin-v0.1.1"
    /**
     * fetchManifest requests this URL directly first, then rewrites it through each mirror with
     * Updater.mirrorUrl.
     */
    const val MANIFEST_GH =
        "https://github.com/example-owner/example-app/releases/download/$PLUGIN_TAG/manifest.json"
    // 隐私政策与服务条款链接
    const val PRIVACY = "https://tailscale.com/privacy-policy"
    const val TERMS = "https://tailscale.com/terms"

    /**
     * Every write should go through update so that worker threads changing different fields do not
     * overwrite each other.
     */
    private val _state = MutableStateFlow(TsUi())
    val state: StateFlow<TsUi> = _state

    // UI state 读-改-写串行化：停止/启动/后台线程可能并发改 _state，防丢字段（enabled 等）
    private fun update(transform: (TsUi) -> TsUi) {
        // The read and the write happen under one lock, so one thread setting progress and another
        // setting enabled both keep their change.
        synchronized(this) { _state.value = transform(_state.value) }
    }

    /**
     * Set once by init; while it is null, enable and bringUp do nothing and the prefs-backed
     * properties fall back to their defaults.
     */
    @Volatile private var app: Context? = null
    /**
     * Holds the started node between bringUp and host death or logout; disable keeps it, so a
     * later enable can reuse the stopped node while its process is alive.
     */
    @Volatile private var node: TsNode? = null
    @Volatile private var adapter: TsLinkAdapter? = null
    @Volatile private var remote: RemoteTsNode? = null  // 独立进程 :ts 的 IPC 桩
    /**
     * Example: enable sets gen to 5 and hands 5 to its worker; a disable makes it 6, so that
     * worker's next g == gen check fails and it returns without touching state.
     */
    @Volatile private var gen: Int = 0     // 每次开关递增；旧线程发现不匹配即静默退出

    private fun log(msg: String) = L.i("传音：Tailscale：$msg")

    /**
     * Before init, app is null, so these reads return the defaults and the setters are dropped.
     */
    private fun prefs() = app?.let { Prefs.main(it) }
    var consented: Boolean
        get() = prefs()?.getBoolean("ts_consent", false) ?: false
        set(v) { prefs()?.edit()?.putBoolean("ts_consent", v)?.apply() }

    /** 自定义控制服务器；空 = 默认。持久化，下次开启沿用。 */
    var controlUrl: String
        get() = prefs()?.getString("ts_control", "") ?: ""
        set(v) { prefs()?.edit()?.putString("ts_control", v.trim())?.apply() }
    /**
     * Throws if used before init because of app!!; each access also creates the directory.
     */
    private val dir get() = File(app!!.filesDir, "plugins/tailscale").apply { mkdirs() }
    private val stateDir get() = File(dir, "state")

    /** 本机架构是否有插件 */
    fun supported(): Boolean = TsPlugin.platformId() != null

    /**
     * Only the first call has effect. The crash check comes before the trust gate, so a crash
     * during load clears ts_on and ts_ok and rules out this autostart.
     */
    fun init(ctx: Context) {
        if (app != null) return
        app = ctx.applicationContext
        // 上次插件在加载 / 启动中崩溃 → 不杀 App：只把开关弹回关闭，原因写进 error
        var autoOn = prefs()?.getBoolean("ts_on", false) ?: false
        CrashGuard.diedIn(ctx, "tailscale")?.let { proc ->
            L.w("传音：Tailscale：上次插件在加载 / 启动中崩溃（$proc），已自动关闭远程连接")
            if (autoOn) {
                // Clearing ts_ok also makes the trust gate fail later, until poll writes a new
                // token.
                prefs()?.edit()?.putBoolean("ts_on", false)?.putString("ts_ok", "")?.apply()
                autoOn = false
            }
            // 插件留下的 panic 文本
            val reason = TsProc.lastPanic(ctx.filesDir)?.let { reasonText(it) }
            update {
                it.copy(notice = if (reason != null)
                    tr("Tailscale 插件上次崩溃，已自动关闭远程连接。原因：{0}", reason)
                else
                    tr("Tailscale 插件上次在加载时崩溃，已自动关闭远程连接。可在「设置 › 日志」导出日志发给开发者；插件更新后再打开。"))
            }
            // toast 稍后再弹
            toastLater(tr("Tailscale 插件上次崩溃，已自动关闭远程连接"))
        }
        // enabled shows the saved switch even when the start below is paused or no plugin is
        // installed.
        update { it.copy(enabled = autoOn) }
        // No installed plugin means no autostart and no network access at init.
        val inst = TsPlugin.installed(dir) ?: return
        if (autoOn) {
            // 自启动要过信任闸：本版本从没确认插件能正常运行过就不拉起
            val token = CrashGuard.versionCode(ctx).toString() + ":" + inst.sha256
            if (CrashGuard.safeMode) {
                update { it.copy(phase = PAUSED, message = tr("安全模式：本次没有自动启动插件")) }
                return
            }
            if (prefs()?.getString("ts_ok", "") != token) {
                log("本版本还没确认插件能正常运行，不自动启动（点「启动」）")
                update { it.copy(phase = PAUSED, message = tr("App 已更新：为安全起见没有自动启动插件，点「启动」")) }
                return
            }
            // 稍等 3 秒再拉起
            val myGen = ++gen
            Thread({ try { Thread.sleep(3000); if (myGen == gen) bringUp(myGen, allowDownload = false) }
                     catch (t: Throwable) { fail(myGen, t) } }, "mm-ts").apply { isDaemon = true }.start()
        }
    }

    /** 把已知的插件 panic 原文换成人话 */
    private fun reasonText(panic: String): String =
        if ("no safe place found to store log state" in panic)
            tr("插件找不到可写的日志目录（{0}）。本版本已在启动插件前准备好目录，点「重试」；仍失败请导出日志", panic)
        else panic

    /** 1.5 秒后在主线程弹长 toast */
    private fun toastLater(m: String) { val a = app ?: return
        Handler(Looper.getMainLooper()).postDelayed(
            { try { Toast.makeText(a, m, Toast.LENGTH_LONG).show() } catch (_: Throwable) {} }, 1500)
    }

    /** 独立进程 :ts 退出：摘适配器、停网络监听、更新 UI，App 本体无恙 */
    private fun onHostDied(r: RemoteTsNode) {
        // A death callback from an instance that was already replaced, or killed by
        // logoutAndRemove, must not tear down the current one.
        if (remote !== r) return            // 已 logout/kill 的旧实例
        remote = null
        val a = app ?: return
        val active = CrashGuard.diedIn(a, "tailscale")
        L.w("传音：Tailscale：插件进程退出${if (active != null) "（在加载 / 启动中：$active）" else ""}")
        // The switch value is read here, before the updates below replace the state.
        val enabled = _state.value.enabled
        // Bumping gen ends poll and any bringUp in progress for the dead process.
        gen++; node = null
        dropAdapter(); unwatchNet()
        LinkHub.refreshIps()
        // 插件留下的崩溃原文
        val panic = TsProc.lastPanic(a.filesDir)
        if (panic != null) L.w("传音：Tailscale：插件崩溃原因：$panic")
        val cause = panic?.let { reasonText(it) }
        // A death during load or start counts as a plugin fault: the switch is turned off and
        // trust is cleared. A later death keeps the switch on and offers a retry.
        if (active != null) {
            // 加载 / 启动中崩溃 → 自动降回关闭（下次进程 init 据此也不自启动）
            prefs()?.edit()?.putBoolean("ts_on", false)?.putString("ts_ok", "")?.apply()
            // A fresh TsUi drops ips, peers and loginUrl and keeps only the plugin version.
            update { TsUi(enabled = false,
                          notice = if (cause != null) tr("Tailscale 插件崩溃，已自动关闭远程连接（App 没有受影响）。原因：{0}", cause)
                                  else tr("Tailscale 插件加载时崩溃，已自动关闭远程连接（App 没有受影响）。可在「设置 › 日志」导出日志发给开发者。"),
                          pluginVersion = it.pluginVersion) }
            if (enabled) toastLater(tr("Tailscale 插件崩溃，已自动关闭远程连接"))
        } else if (enabled) {
            update { it.copy(phase = ERROR, message =
                if (cause != null) tr("插件崩溃：{0}。点「重试」重新启动", cause)
                else tr("插件进程意外退出（可能崩溃）。点「重试」重新启动"),
                progress = -1f, loginUrl = null) }
        }
        // 稍后在后台收集进程退出记录
        Thread({ try { Thread.sleep(2000); CrashGuard.collectExits(a) } catch (_: Throwable) {} }, "mm-ts-exit")
            .apply { isDaemon = true }.start()
    }

    /**
     * The live stub is reused; a new one is connected only when it is missing or dead, and load is
     * called on every use.
     */
    private fun host(inst: TsPlugin.Installed): TsNode {
        val a = app ?: throw IllegalStateException("not initialized")
        var r = remote
        if (r == null || r.dead) {
            var nr: RemoteTsNode? = null
            // The callback lambda exists before connect returns, so it captures nr, which is
            // filled right after; onHostDied then gets the exact instance for its identity check.
            r = RemoteTsNode.connect(a) { nr?.let { onHostDied(it) } }; nr = r; remote = r
        }
        log("在独立进程 :ts 里加载插件 ${inst.file.name}（${inst.version}）")
        r.load(inst)
        return r
    }

    /**
     * Uses the peers from the last poll; the list is empty before the node runs.
     */
    fun isTailnet(host: String): Boolean = TsLinkAdapter.isTailnet(host, _state.value.peers)

    // ─── 开关 ───────────────────────────────────────────────────
    fun enable() {
        if (app == null) return
        prefs()?.edit()?.putBoolean("ts_on", true)?.apply()
        // Clears any notice left by an earlier crash.
        update { it.copy(enabled = true, phase = CHECKING, message = tr("正在检查插件…"), notice = "") }
        val myGen = ++gen
        // An explicit enable always asks for the manifest, so a newer plugin can be found.
        Thread({ try { bringUp(myGen, allowDownload = true) } catch (t: Throwable) { fail(myGen, t) } },
               "mm-ts").apply { isDaemon = true }.start()
    }

    fun disable() {
        prefs()?.edit()?.putBoolean("ts_on", false)?.apply()
        // gen is bumped before teardown so that poll and any pending bringUp return instead of
        // reattaching.
        gen++ // 作废进行中的启动
        val b = node; dropAdapter(); unwatchNet()
        update { TsUi(enabled = false, pluginVersion = it.pluginVersion) }
        LinkHub.refreshIps()
        // 停止放到后台线程；登录状态保留
        if (b != null) Thread({
            // stop runs on its own thread so the caller does not wait on the remote call.
            try { b.stop() } catch (t: Throwable) { log("停止出错：${t.message}") }
            log("已停止（登录状态保留）")
        }, "mm-ts-stop").apply { isDaemon = true }.start()
    }

    fun logoutAndRemove() {
        // 留 node 引用，后台 logout（删节点）+ kill :ts，再删插件文件
        val b = node; disable(); consented = false
        Thread({
            try { b?.logout(true) } catch (t: Throwable) { log("登出出错：${t.message}") }
            // Clearing remote before kill makes the identity check in onHostDied fail for this
            // instance, so the exit is not reported as a crash.
            remote?.let { r -> remote = null; r.kill() }   // 节点已删，独立进程退出
            node = null
            try { TsPlugin.uninstall(dir, false) } catch (_: Throwable) {}; log("已登出并删除插件文件")
        }, "mm-ts-logout").apply { isDaemon = true }.start()
    }

    private fun fail(g: Int, t: Throwable) {
        // Errors from threads of an old generation are dropped.
        if (g != gen) return
        update { it.copy(phase = ERROR, message = t.message ?: t.javaClass.simpleName, progress = -1f) }
        L.w("传音：Tailscale：出错：${t.javaClass.simpleName}: ${t.message}")
    }

    private fun dropAdapter() {
        // The bridge is reset first so that new traffic stops reaching the adapter being cleared.
        TsBridge.current = TsBridge.None
        adapter?.clear(); adapter = null
    }

    // ─── 主流程 ─────────────────────────────────────────────────
    private fun bringUp(g: Int, allowDownload: Boolean) {
        val a = app ?: return
        var b = node
        val r = remote
        // A dead or missing stub makes any cached node unusable, so everything is reloaded.
        if (b == null || r == null || r.dead) b = null   // 独立进程不在或崩过：换新实例重连重载
        if (b == null) {
            val installed = TsPlugin.installed(dir)
            // An installed plugin with autostart loads directly; no plugin, or an explicit enable,
            // goes through the manifest.
            if (installed != null && !allowDownload) {
                // ── 已装插件：直接拉起，不联网 ──
                b = host(installed)
            } else {
                // 没装 / 显式开启才联网（查 release）
                update { it.copy(phase = CHECKING, message = tr("正在检查插件…")) }
                val m: TsPlugin.Manifest? = try {
                    fetchManifest()
                } catch (_: NotPublished) {
                    // A 404 with nothing installed ends here; with a plugin installed, the
                    // installed copy is used unchanged.
                    if (installed == null) {
                        if (g == gen) update { it.copy(phase = NOT_PUBLISHED,
                            message = tr("插件尚未发布（{0}）。发布后再打开这个开关即可下载。", PLUGIN_TAG)) }
                        log("清单 404：插件尚未发布"); return
                    }
                    null // 已装，继续不更新
                }
                // The network wait may have outlasted a toggle, so the generation is checked
                // again.
                if (g != gen) return
                b = if (m == null) { // 已装版本不变
                    host(installed!!)
                } else {
                    // An IllegalStateException here reaches fail through the worker's catch and
                    // shows as ERROR.
                    val asset = m.forThisDevice() ?: throw IllegalStateException(tr("插件没有这台手机的版本（{0}，只支持 64 位 arm64）", System.getProperty("os.arch") ?: "?"))
                    // The same version and the same hash skip the download.
                    if (installed != null && installed.version == m.version && installed.sha256 == asset.sha256) {
                        host(installed)
                    } else {
                        // 下载走自更新通道的镜像顺序
                        update { it.copy(phase = DOWNLOADING, message = tr("正在测速…"), progress = 0f) }
                        // If plan fails, a single null candidate is used instead.
                        val cand = runCatching { runBlocking { Updater.plan(a, asset.urls.first()) } }
                            .getOrDefault(listOf(null))
                        val mirrors = cand.map { Updater.mirrorUrl(it, asset.urls.first()) }
                        // Example: mirrors [m1, m2] and asset urls [gh] give [m1, m2, gh];
                        // distinct removes a mirror URL that equals the original.
                        val urls = (mirrors + asset.urls).distinct() // 镜像优先，GitHub 原路回退
                        log("下载插件 ${asset.file}（${asset.size} 字节，sha256 ${asset.sha256.take(12)}…），来源 ${urls.size} 个")
                        // Example: 15728640 bytes gives 15.0 MB.
                        update { it.copy(message = tr("正在下载插件（约 {0} MB）…", "%.1f".format(asset.size / 1048576.0))) }
                        // A total of 0 gives progress -1, shown as indeterminate; the last lambda
                        // reports whether this generation is still current.
                        val got = TsPlugin.install(dir, m, asset.copy(urls = urls), { dn, tot -> update { it.copy(progress = if (tot > 0) dn.toFloat()/tot else -1f) } }) { g == gen }
                        log("插件已下载并校验 SHA-256：${got.file.name}（${got.version}）")
                        host(got)
                    }
                }
            }
        }
        // A node loaded after a toggle-off is not adopted.
        if (g != gen) return
        node = b!!
        // 取不到插件版本就显示 "?"
        val pv = runCatching { b!!.pluginVersion }.getOrElse { "?" }
        // 把插件内部日志写进 App 日志目录
        runCatching {
            val lf = File(a.filesDir, "logs/tailscale-plugin.log").also { it.parentFile?.mkdirs() }
            b!!.setLogFile(lf.path)
        }
        update { it.copy(phase = STARTING, message = tr("正在启动节点…"), progress = -1f, pluginVersion = pv) }
        // setInterfaces 先推一次；start 是阻塞启动
        val host = TsLinkAdapter.hostName(LinkHub.deviceName(), "calredor-phone")
        runCatching { b!!.setInterfaces(TsInterfaces.currentJson()) }
        // A blank controlUrl passes null; the returned login URL is only logged, because poll
        // reports login state.
        val loginUrl = b!!.start(stateDir.path, host, null, controlUrl.ifBlank { null }, false, 15000)
        // 启动后再推一次本机全接口；之后网络一变由 ConnectivityManager 回调推（见 watchNet）
        runCatching { b!!.setInterfaces(TsInterfaces.currentJson()) }
        if (g != gen) return
        // If gen moved while the callback was being registered, it is unregistered right away.
        watchNet(b!!)
        if (g != gen) { unwatchNet(); return }
        log("节点启动（插件 $pv，主机名 $host${if (controlUrl.isNotBlank()) "，控制服务器 $controlUrl" else ""}，遥测上传 关）" + if (loginUrl != null) "，需要登录" else "")
        // 轮询
        poll(g, b!!)
    }

    /** 默认网络变化时把最新接口表推进插件 */
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private fun watchNet(b: TsNode) {
        val cm = app?.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        // Any earlier callback is removed first, so at most one is registered from here.
        unwatchNet()
        val cb = object : ConnectivityManager.NetworkCallback() {
            private fun push() { runCatching { b.setInterfaces(TsInterfaces.currentJson()) }
                LinkHub.refreshIps() }
            override fun onAvailable(network: Network) = push()
            override fun onLost(network: Network) = push()
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = push()
        }
        // netCb is stored only after registration succeeds, so unwatchNet never unregisters a
        // callback that was never registered.
        try { cm.registerDefaultNetworkCallback(cb); netCb = cb }
        catch (t: Throwable) { log("网络监听注册失败：${t.message}") }
    }
    private fun unwatchNet() { val cb = netCb ?: return; netCb = null
        try { (app?.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager)?.unregisterNetworkCallback(cb) } catch (_: Throwable) {} }

    /**
     * The loop runs until gen changes. A status error calls fail and ends it, and so does an
     * interrupt during sleep.
     */
    private fun poll(g: Int, b: TsNode) {
        var announced = false
        var wasRunning = false   // 首次 Running 才挂通道，之后状态抖动不重复挂
        while (g == gen) {
            val s = runCatching { b.status(true) }.getOrElse { fail(g, it); return }
            if (g != gen) return
            // 运行中或需要登录 = 插件能正常运行：记下信任标记，之后可自动启动
            if ((s.running || s.loginUrl != null) && !announced) {
                runCatching {
                    val a = app!!
                    TsPlugin.installed(dir)?.let { prefs()?.edit()?.putString("ts_ok",
                        CrashGuard.versionCode(a).toString() + ":" + it.sha256)?.apply() }
                }
                announced = true
            }
            // Example: b online, a offline, c online sorts to b, c, a.
            val peers = s.peers.sortedWith(compareByDescending<TsPeer> { it.online }.thenBy { it.name })
            update { it.copy(ips = s.ips, selfName = s.self ?: "", tailnet = s.tailnet ?: "",
                             peers = peers, health = s.health) }
            when {
                s.running -> {
                    update { it.copy(phase = RUNNING, message = "", loginUrl = null) }
                    // 就绪后才挂通道
                    if (!wasRunning) { wasRunning = true; onRunning(b) }
                }
                s.loginUrl != null -> { val u = s.loginUrl!!; update { it.copy(phase = NEEDS_LOGIN,
                    message = tr("需要登录 Tailscale：点「在浏览器中登录」"), loginUrl = u) } }
                else -> update { it.copy(phase = STARTING, message = s.error ?: tr("正在连接控制服务器（{0}）…", s.state)) }
            }
            // A drop from running detaches the adapter; resetting wasRunning lets the next running
            // status reattach through onRunning.
            if (wasRunning && !s.running) { wasRunning = false; dropAdapter(); LinkHub.refreshIps()
                log("掉线（${s.state}）") }
            // Polls every 5 seconds while running and every 2 seconds otherwise.
            try { Thread.sleep(if (s.running) 5000 else 2000) } catch (_: InterruptedException) { return }
        }
    }
    /** 节点就绪后挂传音通道、刷新本机地址，收端开着时把端口暴露到 tailnet */
    private fun onRunning(b: TsNode) {
        dropAdapter()
        // The lambdas read the live state, so the adapter sees each update from poll.
        val a = TsLinkAdapter(b, { state.value.phase == RUNNING },
            { state.value.ips }, { state.value.peers }) { log(it) }
        adapter = a; TsBridge.current = a
        val st = state.value
        log("在线：tailnet ${st.tailnet.ifEmpty { "?" }}，本机 ${st.ips.joinToString()}（${st.selfName}），peers ${st.peers.size}")
        LinkHub.refreshIps()
        // 本机开了收端且协议为 0，就把端口暴露到 tailnet
        if (LinkHub.state.value.rxOn && LinkHub.proto == 0) {
            runCatching { if (a.expose(MmLink.DEFAULT_PORT)) log("端口 47310 已暴露到 tailnet（TCP + UDP）") }
                .onFailure { log("暴露端口失败：${it.message}") }
        }
    }

    /**
     * Returns the status code and body. Non-200 codes come with an empty body, and exceptions
     * propagate; the connection is always closed.
     */
    private fun get(url: String, timeout: Int): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = timeout; c.readTimeout = timeout; c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "CalreDor-Android/2.1.4-alpha.2")
            val code = c.responseCode
            if (code != 200) return code to ""
            val ct = c.contentType.orEmpty()
            // -2 matches neither 200 nor 404, so fetchManifest moves on to the mirrors.
            if (ct.startsWith("text/html")) return -2 to "" // 镜像给了网页，不是内容
            return code to c.inputStream.use { inp ->
                ByteArrayOutputStream().also { out ->
                    val buf = ByteArray(8192)
                    // Reads 8 KiB chunks until 1 MiB has been collected, so the body can pass that
                    // by less than one chunk.
                    while (out.size() < (1 shl 20)) { val n = inp.read(buf); if (n < 0) break; out.write(buf, 0, n) }
                }.toString(Charsets.UTF_8.name())
            }
        } finally { c.disconnect() }
    }

    /** 清单：先直连；失败就并发问所有镜像，至少两个镜像给出相同结果才采信。HTTP 404 → NotPublished。 */
    class NotPublished : Exception("not published")
    /**
     * A direct 200 is parsed and a 404 means not published. Other codes, -2 or an exception fall
     * back to the mirrors.
     */
    private fun fetchManifest(gh: String = MANIFEST_GH): TsPlugin.Manifest {
        val a = app!!
        val direct = runCatching { get(gh, 8000) }
        val resp = direct.getOrNull()
        when (resp?.first) {
            200 -> return TsPlugin.parseManifest(resp.second)
            404 -> throw NotPublished()
        }
        log("直连取清单失败（${direct.exceptionOrNull()?.message ?: "HTTP ${resp?.first}"}），改用镜像（需两个镜像一致）")
        /**
         * Keyed by mirror base, so each mirror casts one vote.
         */
        val results = ConcurrentHashMap<String, String>() // mirror → body or "404"
        val candidates = (Updater.userMirrors(a) +
            runCatching { runBlocking { Updater.mirrorCandidates(a) } }
                .getOrDefault(Updater.BUILTIN_MIRRORS)).distinct()
        val threads = candidates.map { base ->
            Thread({
                val r = runCatching { get(Updater.mirrorUrl(base, gh), 8000) }.getOrNull()
                // Failures and other status codes cast no vote.
                if (r != null && r.first == 200 && r.second.isNotBlank()) results[base] = r.second
                else if (r != null && r.first == 404) results[base] = NOTPUB
            }, "mm-ts-mf").apply { isDaemon = true }.also { it.start() }
        }
        /**
         * Each join waits up to 10 seconds; the threads run in parallel, so the waits overlap.
         */
        threads.forEach { it.join(10000) }
        // 多数决：取出现次数最多的答案
        val best = results.values.groupingBy { it }.eachCount().maxByOrNull { it.value }
        // 至少 2 个镜像答案相同才采信
        if (best == null || best.value < 2)
            throw IllegalStateException(tr("取不到插件清单：GitHub 直连不通，镜像结果不足以确认（{0} 个镜像有响应）", results.size))
        /**
         * If the agreed answer is the 404 marker, the plugin is treated as not published.
         */
        if (best.key == NOTPUB) throw NotPublished()
        return TsPlugin.parseManifest(best.key)
    }
    private const val NOTPUB = "404"
}
