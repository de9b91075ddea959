/*
 * Starts the app the way the launcher does, through Screen.launch with the real MainActivity.
 * Before each test the static flags of CrashGuard are reset, so every launch decides again as a
 * new process would. One test checks the voice page's hints on an empty model library and its
 * answer to a page jump. The other plants the boot marker and crash report of a launch that died,
 * follows the app to CrashActivity, shares the report, and chooses safe mode for the next start.
 */
package com.ixvirel.calredor

import android.content.Intent
import android.net.Uri

import com.ixvirel.calredor.ui2.PageJump
import com.ixvirel.calredor.ui2.Pages

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

/** The app's start as the launcher runs it: the real CalreDorApp and MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A new process: CrashGuard decides afresh (Screen.launch makes the view models new). */
    @Before fun newProcess() {
        for (f in listOf("decided", "safeMode", "autoSafe"))
            // The three flags are static fields of CrashGuard, so setBoolean takes null as the
            // receiver.
            CrashGuard::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(null, false)
    }

    private fun launch() = Screen.launch().get()

    @After fun close() = Screen.close()

    @Test fun startShowsTheVoicePageWithItsHintsAndAnswersPageJumps() {
        val a = launch()
        assertFalse(a.isFinishing)
        val texts = Screen.texts()
        // On an empty model library both hints show: one for no voice and one for the missing base
        // model.
        assertTrue(texts.toString(), texts.any { it.startsWith("还没有音色") } && texts.any { it.startsWith("还缺基础模型") })
        PageJump.go(Pages.VOICE)
        Screen.idle()
        // Once the looper has run, the page jump is counted as done under the number it was
        // requested with.
        assertEquals(PageJump.req.intValue, PageJump.done)

        // A voice and the base model installed: refresh drops both hints.
        ModelStore.internalDir(app).mkdirs()
        (ModelStore.required + ModelStore.LIVE_NETG_ALL.first()).forEach { File(ModelStore.internalDir(app), it).writeText("x") }
        Screen.click("刷新")
        assertTrue(Screen.texts().toString(), Screen.texts().none { it.startsWith("还没有音色") || it.startsWith("还缺基础模型") })
    }

    @Test fun aLaunchThatDiedPromptsAndSafeModeCanBeChosenForTheNextStart() {
        // A boot marker left from a start that never finished, which together with the saved
        // report makes the next launch end MainActivity and open CrashActivity.
        File(CrashGuard.dir(app), "boot").writeText("pid=4242 t=1 ver=1.0")
        CrashGuard.saveReport(app, "java", "类型：Java 未捕获异常")
        val main = launch()
        assertTrue(main.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, next.component?.className)
        val crash = Robolectric.buildActivity(CrashActivity::class.java, next).setup()
        Screen.idle()
        assertTrue(Screen.texts().contains("上次启动异常退出"))
        Screen.click("分享报告")
        // The share goes through a chooser, whose EXTRA_INTENT holds the send intent carrying the
        // report's Uri.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.ixvirel.calredor.crash", uri.authority)
        // The Uri from the app's crash provider can be read back through the content resolver and
        // holds the saved report.
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().contains("Java 未捕获异常"))
        Screen.click("下次以安全模式启动")
        // Choosing safe mode also clears the pending report.
        assertEquals(null, CrashGuard.pending(app))
        crash.pause().stop().destroy()

        // Resets the flags again so that this launch decides as a new process, which now starts in
        // safe mode and says so in a toast.
        newProcess()
        launch()
        assertTrue(CrashGuard.safeMode)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("安全模式"))
    }
}
