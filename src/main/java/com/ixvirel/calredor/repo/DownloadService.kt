/*
 * Keeps a download running in the background by holding a foreground service and a partial wake
 * lock, with the shared companion state feeding its notification. The flow is start, then
 * progress, then stop. start sets the title, resets DownloadNetHint's session and starts the
 * service. onStartCommand promotes the service to foreground and takes the wake lock. progress
 * updates the volatile fields and reposts the notification. stop clears running and stops the
 * service. onDestroy then releases the lock and removes the notification.
 */
package com.ixvirel.calredor.repo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.ixvirel.calredor.I18n
import com.ixvirel.calredor.L
import com.ixvirel.calredor.R
import com.ixvirel.calredor.tr

/**
 * Keep download alive in background & screen off (foreground notification).
 * Idempotent start/stop; turns foreground service + WakeLock on after start, off after stop.
 */
class DownloadService : Service() {
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        I18n.init(applicationContext)
        runCatching {
            // This promotes the service started by startForegroundService. It uses the data-sync
            // type on API 29 and above, and 0 below. If this fails, the service stops itself and
            // returns at once, without taking a wake lock.
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, note(applicationContext),
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
            )
        }.onFailure {
            L.w("下载前台服务启动失败：${it.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands reuse the existing lock. Because it is not reference-counted, a
        // single release frees it. The timeout, 60 * 60 * 1000 = 3,600,000 ms (one hour), caps how
        // long it is held if onDestroy never runs.
        if (wake == null) {
            runCatching {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calredor:download")
                    .apply { setReferenceCounted(false); acquire(60 * 60 * 1000L) }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { wake?.release() }
        // Clearing the field lets a later onStartCommand acquire a fresh lock.
        wake = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "model_download"
        private const val NOTIFICATION_ID = 4107
        // Download title / progress text.
        @Volatile private var title = ""
        @Volatile private var sub = ""
        @Volatile private var progressPercent = -1
        @Volatile private var running = false

        private fun getNotificationManager(ctx: Context): NotificationManager {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channel name is localized.
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                // The channel is created only when missing, with low importance and no badge.
                // Later calls just return the manager.
                NotificationChannel(CHANNEL_ID, tr("模型下载"), NotificationManager.IMPORTANCE_LOW)
                    .also { it.setShowBadge(false) }
                    .also { mgr.createNotificationChannel(it) }
            }
            return mgr
        }

        fun start(ctx: Context, what: String) {
            // A progressPercent of -1 means the notification shows an indeterminate bar and the
            // preparing text until the first progress call.
            title = tr("正在下载 {0}", what); progressPercent = -1; sub = ""; running = true
            // Reset slow watcher for fresh session.
            DownloadNetHint.begin()
            runCatching {
                ctx.startForegroundService(Intent(ctx, DownloadService::class.java))
            }.onFailure {
                L.w("下载前台服务启动失败：${it.message}")
            }
        }

        fun progress(ctx: Context, p: Float, name: String) {
            // After stop clears running, late progress calls are dropped, so they cannot repost
            // the notification.
            if (!running) return
            // For example, p = 0.456 gives 45, p = 1.2 gives 100 and p = -0.1 gives 0.
            progressPercent = (p * 100f).toInt().coerceIn(0, 100)
            sub = name
            val now = System.currentTimeMillis()
            // lastNotify starts at 0, so the first call posts. Between posts the fields still
            // update, so the next notification shows the latest values.
            if (now - lastNotify >= 500) {
                lastNotify = now
                runCatching {
                    getNotificationManager(ctx).notify(NOTIFICATION_ID, note(ctx))
                }
            }
        }

        // Rate limit notifications; progress update ~1/500ms enough.
        @Volatile private var lastNotify = 0L

        private fun note(ctx: Context): Notification {
            // Called only to make sure the channel exists before the builder uses CHANNEL_ID.
            getNotificationManager(ctx)
            val openIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            val pi = if (openIntent != null) PendingIntent.getActivity(
                ctx, 0, openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ) else null
            // For example, progressPercent 45 with sub "a.bin" gives "45% · a.bin".
            val text = (if (progressPercent >= 0) "$progressPercent%" else tr("准备下载…")) +
                (if (sub.isNotEmpty()) " · $sub" else "")
            val b = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true).setOngoing(true).setSilent(true).setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                // Show the foreground notification immediately.
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setProgress(100, progressPercent.coerceAtLeast(0), progressPercent < 0)
            pi?.let { b.setContentIntent(it) }
            return b.build()
        }

        fun stop(ctx: Context) {
            // running is cleared before stopService, so progress stops posting before the service
            // goes away.
            running = false
            runCatching {
                ctx.stopService(Intent(ctx, DownloadService::class.java))
            }
        }
    }
}
