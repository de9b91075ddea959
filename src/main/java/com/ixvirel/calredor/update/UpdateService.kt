/*
 * Runs the update download as a foreground service that the update code starts with start and ends
 * with stop. Each start command without the cancel action promotes it to foreground with Updater's
 * progress notification under Updater.NID, using the data-sync type from API 29. A cancel intent
 * calls Updater.cancelDownload and stops the service, and onDestroy removes the notification.
 */
package com.ixvirel.calredor.update

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.ixvirel.calredor.L

/**
 * 下载更新时的前台服务：挂着 Updater 的进度通知，让下载在后台和熄屏时继续。
 * 通知上的「取消」按钮发 CANCEL 动作到这里，转给 Updater.cancelDownload。
 */
class UpdateService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A cancel intent skips the foreground step entirely.
        if (intent?.action == ACTION_CANCEL) {
            Updater.cancelDownload(this)
            stopSelf()
            return START_NOT_STICKY
        }
        // Any exception from startForeground is logged, and the service stops instead of crashing.
        runCatching {
            ServiceCompat.startForeground(
                this, Updater.NID, Updater.progressNotification(this),
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
            )
        }.onFailure {
            L.w("更新前台服务启动失败：${it.message}")
            stopSelf()
        }
        // NOT_STICKY: if the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // STOP_FOREGROUND_REMOVE also removes the progress notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val ACTION_CANCEL = "com.ixvirel.calredor.update.CANCEL"

        fun start(ctx: Context) {
            // A failure to start is logged and otherwise ignored.
            runCatching { ctx.startForegroundService(Intent(ctx, UpdateService::class.java)) }
                .onFailure { L.w("更新前台服务启动失败：${it.message}") }
        }

        fun stop(ctx: Context) {
            // Failures here are swallowed without logging.
            runCatching { ctx.stopService(Intent(ctx, UpdateService::class.java)) }
        }
    }
}
