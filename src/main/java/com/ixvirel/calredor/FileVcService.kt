/*
 * Runs a foreground service that keeps a progress notification up while a file voice conversion
 * runs. All state lives in volatile companion fields. start sets the title, resets the progress
 * and stores the cancel callback before starting the service. update rebuilds the notification
 * from those fields, and stop clears the callback and stops the service. The notification's cancel
 * button sends an intent back to onStartCommand, which calls the stored callback instead of
 * entering the foreground again.
 */
package com.ixvirel.calredor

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
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * 文件变声的前台服务：转换期间挂一条进度通知，让转换在后台和熄屏时继续。
 * 通知上的「取消」发 CANCEL 动作到这里，转给 [start] 传入的取消回调。
 */
class FileVcService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A cancel intent only calls the callback and does not stop the service. Stopping happens
        // when the callback's owner calls stop.
        if (intent?.action == ACTION_CANCEL) {
            onCancel?.invoke()
            return START_NOT_STICKY
        }
        runCatching {
            // The service must enter the foreground soon after startForegroundService. The
            // data-sync type is passed from API 29, and 0 below that. If this fails, the service
            // stops itself.
            ServiceCompat.startForeground(
                this, NID, note(this),
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
            )
        }.onFailure {
            L.w("文件变声前台服务启动失败：${it.message}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // STOP_FOREGROUND_REMOVE takes the progress notification down with the service.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val ACTION_CANCEL = "com.ixvirel.calredor.filevc.CANCEL"
        private const val CHANNEL_ID = "file_vc"
        private const val NID = 4109
        @Volatile private var title = ""
        @Volatile private var text = ""
        // 进度 0..1；小于 0 为不定进度
        @Volatile private var frac = -1f
        @Volatile private var onCancel: (() -> Unit)? = null

        /** 开始转换：[name] 是源文件名，[onCancel] 在用户点通知上的「取消」时调用 */
        fun start(ctx: Context, name: String, onCancel: () -> Unit) {
            // The fields are reset before the service starts, so the first notification shows the
            // new title with no leftover text and an indeterminate bar.
            title = tr("正在转换 {0}", name); text = ""; frac = -1f
            this.onCancel = onCancel
            runCatching { ctx.startForegroundService(Intent(ctx, FileVcService::class.java)) }
                .onFailure { L.w("文件变声前台服务启动失败：${it.message}") }
        }

        /** 更新通知的文字与进度（[f] < 0 = 不定进度） */
        fun update(ctx: Context, s: String, f: Float) {
            // After stop, onCancel is null, so a late progress update is dropped instead of
            // posting the notification again.
            if (onCancel == null) return
            text = s; frac = f
            runCatching { manager(ctx).notify(NID, note(ctx)) }
        }

        fun stop(ctx: Context) {
            onCancel = null
            runCatching { ctx.stopService(Intent(ctx, FileVcService::class.java)) }
        }

        private fun manager(ctx: Context): NotificationManager {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created on first use with low importance, which adds no sound.
            if (mgr.getNotificationChannel(CHANNEL_ID) == null)
                mgr.createNotificationChannel(NotificationChannel(CHANNEL_ID, tr("文件变声"), NotificationManager.IMPORTANCE_LOW))
            return mgr
        }

        private fun note(ctx: Context): Notification {
            manager(ctx)
            // Request code 0 with UPDATE_CURRENT makes every notification share one cancel
            // PendingIntent.
            val cancel = PendingIntent.getService(ctx, 0, Intent(ctx, FileVcService::class.java).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // frac 0.374 gives 37. A negative frac gives 0 and an indeterminate bar. The content
            // text shows the percentage only when no text is set and frac is at least 0.
            val pct = (frac * 100).toInt().coerceIn(0, 100)
            return NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text.ifEmpty { if (frac >= 0) "$pct%" else tr("准备中…") })
                .setOnlyAlertOnce(true).setOngoing(true).setSilent(true)
                .setProgress(100, pct, frac < 0)
                .addAction(0, tr("取消"), cancel)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build()
        }
    }
}
