/*
 * Keeps a foreground service up while audio is sent or received, driven by a `LinkFgGate` state
 * machine held in the companion. `start()` and `stop()` post to the main looper and feed the gate
 * an event stamped with uptime. `act()` then turns the returned Action into
 * `startForegroundService`, a refresh intent, `stopService` or a delayed timer. The service tries
 * to go foreground in both `onCreate` and `onStartCommand`, stepping down through foreground types
 * and finally a minimal notification, and reports success or failure back to the gate. The
 * notification shows the active directions, voice-change node state and the current encryption
 * status from `LinkHub`.
 */
package com.ixvirel.calredor.link

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.ixvirel.calredor.I18n
import com.ixvirel.calredor.L
import com.ixvirel.calredor.MainActivity
import com.ixvirel.calredor.R
import com.ixvirel.calredor.tr

/** 传音前台服务：把传输状态挂到通知栏，后台也持续收发，并回显实际加密状态。 */
class LinkService : Service() {

    /**
     * `startForegroundService` requires the service to go foreground soon after creation. The
     * result is ignored here because failure already reports to the gate and stops the service.
     */
    override fun onCreate() { super.onCreate(); ensureForeground("onCreate") }

    override fun onDestroy() {
        L.i("传音：前台服务已停止")
        // If `start()` or `stop()` has set `app`, the action the gate returns for this death is
        // carried out, for example a delayed restart. If `app` is null, the gate is still told but
        // nothing is acted on.
        val action = gate.onDestroyed(SystemClock.uptimeMillis())
        app?.let { act(it, action) }
        super.onDestroy()
    }

    /**
     * Every start, including the refresh intent sent by `act()`, first re-runs `ensureForeground`,
     * which rebuilds the notification from current `LinkHub` state. Returning `START_NOT_STICKY`
     * on all paths means the system never recreates the service by itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!ensureForeground("onStartCommand")) return START_NOT_STICKY  // 起不了前台，不留为粘性半死态
        try {
            if (intent?.action == ACTION_STOP) {
                LinkHub.stopSend(); LinkHub.stopReceive(); stopSelf(); return START_NOT_STICKY
            }
        } catch (e: Throwable) {
            L.w("传音：停止收发失败 ${e.message}"); stopSelf(); return START_NOT_STICKY
        }
        if (!gate.want) {
            // 到前台时收发已结束：立刻停，别空挂消耗
            L.i("传音：前台服务启动时收发已结束，立即停止")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /** 升前台，按类型逐级降级。失败不抛，返回 false 由调用方保守下播。 */
    private fun ensureForeground(from: String): Boolean {
        // `L` and `I18n` are initialised before the notification uses `tr()`. Init errors are
        // swallowed so going foreground is still attempted.
        try { L.init(applicationContext); I18n.init(applicationContext) } catch (_: Throwable) {}
        // 通知构建可能抛：构建失败用最简通知兜底，startForeground 自己的失败只记下来、不 rethrow。
        val notification: Notification? = try { buildNotification() } catch (e: Throwable) {
            L.w("传音：通知构建失败（${e.message}），用简化通知")
            try { minimalNotification() } catch (_: Throwable) { null }  // 再不行就放弃升前台
        }
        // `used` is the name of the foreground type that was accepted. It is null when no
        // notification could be built or when every type was refused.
        val used = notification?.let { startWithFallback(it) }
        val now = SystemClock.uptimeMillis()
        if (used == null) {
            L.w("传音：前台服务所有类型都启动失败（$from），停止服务")
            // The failure is reported to the gate first. Errors from `stopSelf` are swallowed so
            // this path still returns false.
            gate.onForegroundFailed(now); try { stopSelf() } catch (_: Throwable) {}
            return false
        }
        if (used != lastType) {  // 类型变化时记一次就够
            lastType = used; L.i("传音：前台服务 $used（$from）")
        }
        // 刚升起前台就发现收发已结束 → 立刻停
        if (gate.onForegroundUp(now) == LinkFgGate.Action.STOP_SELF && from == "onCreate") {
            L.i("传音：前台服务到前台时收发已结束，将立即停止")
        }
        return true
    }

    private var lastType = ""  // 上次用的前台服务类型，类型变化时记一次日志

    /**
     * 前台服务类型降级：SDK30+ 有录音权限 → mediaPlayback|microphone；再 mediaPlayback；再 dataSync；
     * 低于 29 → 不带类型参数的 startForeground。
     * 任一成功返回其名，全败返回 null（不 rethrow）。
     */
    private fun startWithFallback(n: Notification): String? {
        // The typed `startForeground` overload exists only from API 29.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            return try { startForeground(NOTIFICATION_ID, n); "legacy" }
            catch (e: Throwable) { L.w("传音：前台服务启动失败：${e.message}"); null }
        }
        val hasMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val tries = mutableListOf<Pair<String, Int>>()
        // Example: on API 33 without mic permission, tries is `[mediaPlayback, dataSync]`. If
        // `mediaPlayback` throws, `dataSync` is attempted and its name is returned on success.
        if (android.os.Build.VERSION.SDK_INT >= 30 && hasMic) tries += "mediaPlayback|microphone" to
            (ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        tries += "mediaPlayback" to ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        tries += "dataSync" to ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC  // 保底第三档
        if (!hasMic) L.i("传音：没有录音权限，前台服务不带 microphone 类型")
        // The first type the system accepts wins. Each refusal is logged and the next entry is
        // tried.
        for ((name, type) in tries) {
            try { startForeground(NOTIFICATION_ID, n, type); return name }
            catch (e: Throwable) {
                L.w("传音：前台服务（$name）被拒：${e.javaClass.simpleName} ${e.message}，降级")
            }
        }
        return null
    }

    private fun channel() {
        // `IMPORTANCE_LOW` keeps the ongoing notification silent.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, tr("传音"), NotificationManager.IMPORTANCE_LOW))  // 幂等，每次通知构建前确保存在
    }

    /** 构建失败的兜底：纯必要字段（渠道+小图标+标题+常驻），无 action/动态文案。 */
    private fun minimalNotification(): Notification {
        channel()
        val b = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify).setContentTitle(tr("传音")).setOngoing(true)
        return b.build()
    }

    private fun buildNotification(): Notification {
        channel()
        val open = PendingIntent.getActivity(this, 20,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE)
        // Tapping Stop re-enters `onStartCommand` with `ACTION_STOP`. The open and stop
        // PendingIntents use request codes 20 and 21 and are immutable.
        val stop = PendingIntent.getService(this, 21,
            Intent(this, LinkService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        val st = LinkHub.state.value  // 状态快照
        // Example: with both directions on, modes is the two labels joined by " · ". With neither
        // on, it falls back to the plain 传音 title.
        val modes = listOfNotNull(if (st.txOn) tr("发送中") else null, if (st.rxOn) tr("接收中") else null)
            .joinToString(" · ").ifEmpty { tr("传音") }
        // 小窗节点模式：标题换成"正在为「X」变声"
        val voiceServing = st.vcServing.isNotEmpty() && st.vcNode
        // 收发两端第一个非空的加密状态
        val crypto = listOf(st.txCrypto, st.rxCrypto).firstOrNull { it.isNotEmpty() }
        // proto 非 0 → 明文传输（通知坦承不安全）；否则自有协议，通知显示音频加密状态
        val body = if (LinkHub.proto != 0) tr("局域网明文传输，请只在可信网络使用")
        else (crypto?.takeIf { it != tr("已加密") }
            ?.let { tr("CalreDor 自有协议，音频{0}", it) }
            ?: tr("CalreDor 自有协议，已加密"))
        // Example for body: proto 0, `txCrypto` empty, `rxCrypto` "X" gives the protocol text with
        // X inserted. If both are empty, or the status equals the translated 已加密, the fixed
        // encrypted text is used.
        val b = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(if (voiceServing) tr("正在为「{0}」变声", st.vcServing)
                             else tr("传音 {0}", modes))
            .setContentText(body)
            .setContentIntent(open).setOngoing(true)
            .addAction(Notification.Action.Builder(null, tr("停止"), stop).build())
        return b.build()
    }

    /**
     * Start-only service; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * State lives in the companion so `start()` and `stop()` work without a service instance. It
     * is touched only from main-looper posts, the timer and service lifecycle callbacks, all of
     * which run on the main thread.
     */
    companion object {
        private const val CHANNEL_ID = "calredor_link"
        private const val NOTIFICATION_ID = 43
        private const val ACTION_STOP = "stop"
        private const val ACTION_REFRESH = "refresh"  // 刷新前台通知内容

        private val main by lazy { Handler(Looper.getMainLooper()) }
        private val gate = LinkFgGate()   // 前台服务状态机
        /**
         * Application context from the latest `start()` or `stop()`. It stays null until one of
         * them runs, so `onDestroy` and the timer do nothing before then.
         */
        private var app: android.content.Context? = null
        /**
         * Delivers the gate's timer event at `gate.timerAt`. Because `act()` removes any pending
         * copy before posting, at most one timer is queued.
         */
        private val timer = Runnable { app?.let { act(it, gate.onTimer(SystemClock.uptimeMillis())) } }

        /** 意图"开启"。 */
        fun start(ctx: android.content.Context) {
            val c = ctx.applicationContext
            // Using the application context avoids holding an Activity. Posting keeps gate events
            // on the main thread, stamped with the uptime at handling time.
            main.post { app = c; act(c, gate.onStartRequest(SystemClock.uptimeMillis())) }
        }

        /** 意图"关闭"。 */
        fun stop(ctx: android.content.Context) {
            val c = ctx.applicationContext
            main.post { app = c; act(c, gate.onStopRequest(SystemClock.uptimeMillis())) }
        }

        private fun act(c: android.content.Context, a: LinkFgGate.Action) {
            // Any new action cancels a pending timer. `SCHEDULE` re-posts it if still needed.
            main.removeCallbacks(timer)
            when (a) {
                LinkFgGate.Action.START_FG -> {
                    try { c.startForegroundService(Intent(c, LinkService::class.java)) }
                    catch (e: Throwable) {  // startForegroundService 本身就抛：本回合作废
                        // If `startForegroundService` itself throws, the gate is told this round
                        // failed, so it can schedule or give up.
                        gate.onForegroundFailed(SystemClock.uptimeMillis())
                        L.w("传音：前台服务启动失败 ${e.message}")
                    }
                }
                LinkFgGate.Action.REFRESH -> {
                    // 还在前台，startService 投个 Intent 让服务重建通知
                    try { c.startService(Intent(c, LinkService::class.java).setAction(ACTION_REFRESH)) }
                    catch (e: Throwable) { L.w("传音：刷新前台通知失败 ${e.message}") }
                }
                LinkFgGate.Action.STOP -> try {
                    c.stopService(Intent(c, LinkService::class.java))
                } catch (_: Throwable) {}  // 已停/从未起：幂等无害
                LinkFgGate.Action.SCHEDULE -> {
                    // The delay is clamped to zero once `timerAt` has passed. For example,
                    // `timerAt` 1000 with now 1200 gives 0, and the timer runs at once.
                    val delay = (gate.timerAt - SystemClock.uptimeMillis()).coerceAtLeast(0L)
                    // Backoff is only logged while a start is still wanted and the gate reports a
                    // nonzero backoff. The timer is posted either way.
                    if (gate.want && gate.backoffMs() > 0)
                        L.i("传音：前台服务连续 ${gate.shortLived} 次很快停止，${delay}ms 后再启动（退避）")
                    main.postDelayed(timer, delay)
                }
                // `NONE` and `STOP_SELF` need no call from the companion.
                LinkFgGate.Action.NONE, LinkFgGate.Action.STOP_SELF -> {}
            }
        }
    }
}
