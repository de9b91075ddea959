/*
 * Shows the SDK's own native dialogs and loads images off the main thread. Ui builds AlertDialogs
 * for notices, banner popups and update prompts, and sends link buttons through openUrl. It also
 * reports notice clicks and states back to Beacon. Notices chain: the dismiss listener of each
 * notice opens the next one with the rest of the list. Images downloads on a two-thread daemon
 * pool, decodes with a power-of-two sample size, and posts the bitmap to the main looper. A
 * failure anywhere in a load produces no callback.
 */
package com.ixvirel.beacon

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.ixvirel.calredor.tr
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** SDK 自带的原生弹窗（公告、Banner 弹窗、更新提示）与打开链接。 */
internal object Ui {

    fun openUrl(ctx: Context, url: String) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A non-Activity context has no task to start into, so NEW_TASK is added. runCatching
        // swallows the exception when no app can handle the URL.
        if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { ctx.startActivity(i) }
    }

    /** 依次弹出公告：关掉一个再弹下一个。 */
    fun showNotices(a: Activity, list: List<Notice>) {
        // The recursion ends when the list is empty or the activity is finishing. The notice is
        // marked shown before its dialog is built.
        val n = list.firstOrNull() ?: return
        if (a.isFinishing) return
        Beacon.markNoticeShown(n)
        // For a "block" notice the dismiss listener does nothing, so no later notice in the list
        // is shown after it.
        val b = AlertDialog.Builder(a).setTitle(n.title).setMessage(n.body)
            // block 类不可关闭
            .setCancelable(n.force != "block")
            .setOnDismissListener { if (n.force != "block") showNotices(a, list.drop(1)) }
        val url = n.url
        if (url != null) b.setPositiveButton(tr("打开")) { _, _ ->
            Beacon.reportNoticeClick(n, "open"); openUrl(a, url)
            // Only "ack" notices are recorded as acknowledged, and only through the positive
            // button, not by cancelling the dialog.
            if (n.force == "ack") Beacon.markNoticeAcked(n)
        } else b.setPositiveButton(tr("知道了")) { _, _ ->
            Beacon.reportNoticeClick(n, "ok")
            if (n.force == "ack") Beacon.markNoticeAcked(n)
        }
        // The mute button is offered only when force is "none".
        if (n.force == "none") b.setNegativeButton(tr("不再提示")) { _, _ -> Beacon.markNoticeMuted(n) }
        b.show()
    }

    fun showBannerPopup(a: Activity, b: Banner) {
        if (a.isFinishing) return
        val d = AlertDialog.Builder(a).setMessage(b.popup).setNegativeButton(tr("关闭"), null)
        val url = b.url
        if (url != null) d.setPositiveButton(tr("打开")) { _, _ -> openUrl(a, url) }
        d.show()
    }

    /** 更新提示：强更不可关闭、不给跳过。 */
    fun showUpdate(a: Activity, u: Update, onSkip: () -> Unit) {
        if (a.isFinishing) return
        val d = AlertDialog.Builder(a)
            .setTitle(tr("发现新版本 {0}", u.versionName))
            .setMessage(u.notes)
            .setCancelable(!u.force)
        val url = u.url
        if (url != null) d.setPositiveButton(tr("更新")) { _, _ -> openUrl(a, url) }
        if (!u.force) d.setNegativeButton(tr("跳过此版本")) { _, _ -> onSkip() }
        d.show()
    }
}

/** 图片加载：后台下载、按宽度下采样，主线程回调；失败不回调。 */
internal object Images {
    /**
     * Daemon threads keep this pool from holding the JVM open.
     */
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "beacon-img").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    fun load(url: String, maxWidthPx: Int, callback: (Bitmap) -> Unit) {
        pool.execute {
            val bmp = runCatching {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 15_000
                }
                val bytes = try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This first pass fills only outWidth. If the second decode returns null, the ?:
                // below ends the task without a callback.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // sample doubles while the next halving still keeps the width at or above
                // maxWidthPx. Example: width 4000 and max 1000 give 4000/2=2000 → 2, then
                // 4000/4=1000 → 4, then 4000/8=500 stops, so the decoded width is 1000.
                while (bounds.outWidth / (sample * 2) >= maxWidthPx) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull() ?: return@execute
            main.post { callback(bmp) }
        }
    }
}
