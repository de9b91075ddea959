/*
 * Decides whether the app may draw overlay windows by combining three checks:
 * Settings.canDrawOverlays, the AppOps mode for SYSTEM_ALERT_WINDOW and, when both refuse, an
 * optional real addView attempt. granted runs the checks and writes one diagnostic line per call.
 * The logging is throttled through the shared lastLine and lastNs fields.
 */
package com.ixvirel.calredor.link

import android.app.AppOpsManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.ixvirel.calredor.L

/**
 * 统一的"悬浮窗权限"探测入口。
 */
object OverlayPerm {

    /**
     * Holds the System.nanoTime of the last logged line and starts at 0.
     */
    @Volatile
    private var lastNs: Long = 0L
    /**
     * Holds the text of the last logged line. It starts empty, so the first call always logs.
     */
    @Volatile
    private var lastLine = ""

    /** AppOps 原始判定，-1=读不到，0=MODE_ALLOWED，1=IGNORED，2=ERRORED，3=DEFAULT，4=FOREGROUND。 */
    fun appOps(ctx: Context): Int = runCatching {
        // Any failure here, including a failed cast, becomes -1 through getOrDefault.
        val mgr = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From Android Q the unsafeCheckOpNoThrow variant is used; earlier releases use the
        // deprecated checkOpNoThrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mgr.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                android.os.Process.myUid()
                ,
                ctx.packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            mgr.checkOpNoThrow(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                android.os.Process.myUid()
                ,
                ctx.packageName,
            )
        }
    }.getOrDefault(-1)

    /**
     * 真 addView 试探：建一枚 1×1 不可触透明 view 立即 remove。只看 addView 是否成功。
     * 不在主线程时不试。
     */
    fun probe(ctx: Context): Pair<Boolean, String> {
        // Window operations are tried only on the main looper. Other threads get false without
        // touching WindowManager.
        if (Looper.myLooper() != Looper.getMainLooper()) return false to "不在主线程，未试"
        val app = ctx.applicationContext
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = View(app)
        // A 1×1 overlay with alpha 0 that takes neither touch nor focus.
        val lp = WindowManager.LayoutParams(
            1,
            1,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        )
        lp.alpha = 0f
        lp.setTitle("CalreDor overlay probe")
        return try {
            // Only whether addView throws decides the result. Failures during removal are
            // swallowed, so they cannot turn a success into a failure.
            wm.addView(view, lp)
            runCatching { wm.removeViewImmediate(view) }
            true to "成功"
        } catch (e: Throwable) {
            // The exception's class name and message become the diagnostic text.
            false to (e.javaClass.simpleName + ": " + e.message)
        }
    }

    /**
     * 当前是否有悬浮窗权限。canDrawOverlays 与 AppOps 都不放行时，按 [tryAdd] 再做一次 addView 试探。
     * 返回前写一行诊断日志：文本与上次相同且距上次不足 10s 时抑制。
     */
    fun granted(ctx: Context, why: String, tryAdd: Boolean = true): Boolean {
        val canDraw = runCatching { Settings.canDrawOverlays(ctx) }.getOrDefault(false)
        val appOps = appOps(ctx)
        // If either canDrawOverlays or MODE_ALLOWED says yes, the probe is skipped.
        // MODE_FOREGROUND and a failed read (-1) do not count as granted here.
        val (add, addViewMsg) = if (canDraw || appOps == AppOpsManager.MODE_ALLOWED) {
            true to "未试"
        } else if (tryAdd) {
            probe(ctx)
        } else {
            false to "未试"
        }
        val ok = add
        val line = "悬浮窗权限检查[$why]：canDrawOverlays=$canDraw appops=${opsName(appOps)} addView=$addViewMsg → ${
            if (ok) {
                "有权限"
            } else {
                "没有权限"
            }
        } (${Build.MANUFACTURER}/${Build.MODEL} sdk=${Build.VERSION.SDK_INT})"
        val now = System.nanoTime()
        // Logs when the text has changed or when more than 10 seconds have passed since the last
        // logged line. Identical results within 10 s stay silent.
        if (line != lastLine || now - lastNs > 10_000_000_000L) {
            lastLine = line
            lastNs = now
            if (ok) L.i(line) else L.w(line)
        }
        return ok
    }

    /**
     * Maps the AppOps modes and the -1 read failure to labels; any other value is printed as its
     * number.
     */
    private fun opsName(m: Int): String = when (m) {
        AppOpsManager.MODE_ALLOWED -> "0 允许"
        AppOpsManager.MODE_IGNORED -> "1 忽略"
        AppOpsManager.MODE_ERRORED -> "2 拒绝"
        AppOpsManager.MODE_DEFAULT -> "3 默认"
        AppOpsManager.MODE_FOREGROUND -> "4 仅前台"
        -1 -> "读不到"
        else -> "$m"
    }
}
