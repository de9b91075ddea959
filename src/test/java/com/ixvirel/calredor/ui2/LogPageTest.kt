/*
 * Tests the logs page of V2App under Robolectric on a fixed 360×780 dp screen. Entries are written
 * through L before logs() opens the page from settings. The tests then check the level count and
 * filter, copying by long click, and the export dialog. For the dialog they check its title check,
 * the share intent, the zip it carries and its link to the repository settings.
 */
package com.ixvirel.calredor.ui2

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.ixvirel.calredor.L
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.Screen
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The logs page, opened from the settings page: levels and their filter, copying an entry, exporting a zip. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class LogPageTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun close() = Screen.close()

    private fun logs() {
        L.init(app)
        Screen.show { V2App(MainViewModel(app)) }
        Screen.click("设置")
        Screen.scrollTo("日志")
        Screen.click("日志")
    }

    @Test fun entriesShowTheirLevelsAFilterNarrowsThemAndOneCanBeCopied() {
        L.w("传音：对方断开")
        L.i("变声：开始")
        logs()
        // line() gives the exact text the page shows for an entry.
        val warn = L.entries().first { it.msg == "传音：对方断开" }.line()
        // With one warning logged, the level count reads 警告 1, and both entry lines are shown.
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("警告 1", warn, L.entries().first { it.msg == "变声：开始" }.line())))
        // Clicking the info level hides the info entry while the warning stays.
        Screen.click("信息")
        assertFalse(Screen.texts().any { it.endsWith("变声：开始") })
        Screen.perform(Screen.find(warn), SemanticsActions.OnLongClick.name)
        // The long click puts the entry's line on the clipboard.
        assertEquals(warn, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test fun exportNeedsATitleThenSharesAZipOfTheLogsThroughTheFileProvider() {
        L.i("变声：开始")
        logs()
        Screen.click("导出")
        Screen.click("导出并分享")
        // Exporting with no title shows the prompt to fill one in.
        assertTrue(Screen.texts().contains("请填写标题"))
        // Finds the text field whose texts contain the label, then sets its text through SetText.
        fun type(label: String, text: String) = Screen.nodes().first { SemanticsActions.SetText in it.config && Screen.texts(it, true).any { label in it } }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        type("标题", "对方听不到")
        type("遇到的具体问题", "打开变声以后游戏里的队友说完全听不到我的声音")
        Screen.idle()
        Screen.click("导出并分享")
        var chooser: Intent? = null
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds, idling each round, until the chooser activity is started.
        while (chooser == null && System.currentTimeMillis() < end) { Thread.sleep(20); Screen.idle(); chooser = shadowOf(app).nextStartedActivity }
        // The chooser wraps the send intent in EXTRA_INTENT. Its stream URI comes from the app's
        // file provider authority.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.ixvirel.calredor.files", uri.authority)
        // The provider's cache-path "cache" is the app's cache folder.
        val zip = File(app.cacheDir, uri.path!!.removePrefix("/cache/"))
        assertEquals("对方听不到", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        // The zip must hold report.txt and at least one calredor log under logs/.
        assertTrue(names.toString(), "report.txt" in names && names.any { it.startsWith("logs/calredor-") })
    }

    @Test fun theNetworkHintFromTheExportDialogOpensTheRepositorySettings() {
        logs()
        Screen.click("导出")
        Screen.click("下载慢或中断")
        Screen.click("打开模型仓库设置")
        // The link leaves the export dialog and shows the repository settings.
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("模型仓库", "仓库地址")) && "导出日志" !in Screen.texts())
    }
}
