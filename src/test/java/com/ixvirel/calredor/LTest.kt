/*
 * Exercises L and CrashGuard under a plain Application. Lines logged before and after L.init both
 * reach a crash report, and logPageExport zips report.txt with the logs/calredor- files.
 */
package com.ixvirel.calredor

import android.app.Application
import android.content.Context
import com.ixvirel.calredor.ui2.logPageExport
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app log as its readers use it: crash reports tail the log files, log export packs them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun crashReportCarriesLinesLoggedBeforeAndAfterInit() {
        // This line is logged before L.init, yet the crash report must still carry it.
        L.w("安全模式启动：初始化前记的")
        L.init(ctx)
        L.e("转换失败", IllegalStateException("boom"))
        CrashGuard.saveReport(ctx, "java", "摘要")
        val report = CrashGuard.dir(ctx).listFiles()!!.single { it.name.startsWith("crash-") }.readText()
        assertTrue(report, report.contains("W/崩溃 [") && report.contains("安全模式启动：初始化前记的"))
        assertTrue(report, report.contains("E/变声 [") && report.contains("IllegalStateException: boom"))
    }

    @Test fun exportPacksReportLogsAndNamesZipByKindAndTitle() {
        L.init(ctx)
        L.i("延迟自检：导出前的一行")
        val problem = "开着变声打游戏，对方说我的声音每隔十几秒就断一下"
        // The returned pair's first value is the zip file. Its name is built from the last and
        // second arguments: kind 断音卡顿 and title 断音 give 【断音卡顿】断音.zip. The problem text goes into
        // report.txt.
        val zip = logPageExport(ctx, "断音", problem, false, "12345", "断音卡顿").getOrThrow().first
        assertEquals("【断音卡顿】断音.zip", zip.name)
        ZipFile(zip).use { z ->
            val text = z.entries().toList().associate { it.name to z.getInputStream(it).reader().readText() }
            assertTrue(text.getValue("report.txt").contains(problem))
            // At least one log entry must hold the line logged after init.
            assertTrue(text.any { (n, t) -> n.startsWith("logs/calredor-") && t.contains("延迟自检：导出前的一行") })
        }
    }
}
