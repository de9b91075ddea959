/*
 * Drives the About page inside V2App under Robolectric: its cards and sub-pages, its outgoing
 * links, feedback with Beacon off, and the Fireworks composable. Each test opens the page fresh
 * through about(), and the screen is closed after every test. Intents started by clicks are read
 * from the shadow application's queue, one per call to started().
 */
package com.ixvirel.calredor.ui2

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.QqLinks
import com.ixvirel.calredor.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The About page as a page of the host: its cards, sub-pages, links, feedback (Beacon off) and the icon's fireworks. */
@RunWith(RobolectricTestRunner::class)
class AboutPageTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Shows V2App with a new view model and clicks the About tab. It returns the activity so that
     * back presses can be sent to it.
     */
    private fun about(): ComponentActivity = Screen.show { V2App(MainViewModel(app)) }.also { Screen.click("关于") }

    @After fun close() = Screen.close()

    /**
     * Takes the next started activity's intent from the queue; each call consumes one.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test fun cardsShowAndInfoPagesOpenAndCloseAsSubPages() {
        val a = about()
        val t = Screen.texts()
        assertTrue(t.toString(), t.containsAll(listOf("版本信息", "接收测试版", "启动时检查", "下载镜像", "交流反馈", "赞赏支持", "隐私说明", "免责声明", "参考项目")))
        Screen.click("免责声明")
        assertTrue(Screen.texts().any { it.startsWith("音色模型的版权归其作者所有") })
        // The back press goes through the dispatcher, and idle lets the sub-page close before the
        // next click.
        a.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        Screen.click("参考项目")
        assertTrue(Screen.texts().contains("https://github.com/microsoft/onnxruntime"))
        Screen.click("返回")
        Screen.click("隐私说明")
        assertTrue(Screen.texts().any { it.startsWith("当前版本未启用统计与反馈后台") })
        Screen.click("返回")
        Screen.click("下载镜像")
        assertTrue(Screen.texts().contains("自定义镜像"))
    }

    @Test fun linksStartTheirIntentsAndChannelLinksGoThroughQq() {
        about()
        Screen.click("GitHub")
        assertEquals(Uri.parse("https://github.com/example-dev/CalreDor"), started().data)
        // No QQ installed: the channel opens as a web page.
        Screen.click("加入频道")
        // With no QQ package, the started intent carries the web link, and channelWeb returns that
        // link unchanged.
        val web = started().data.toString()
        assertEquals(web, QqLinks.channelWeb(web))
        // QQ installed: the channel goes to QQ as its "open web page" link, stamped with the time.
        val pm = shadowOf(app.packageManager)
        // Installs a package with an activity that handles VIEW on the mqqapi scheme, so the
        // channel link can resolve to it.
        pm.installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        val qq = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.Jump")
        pm.addActivityIfNotPresent(qq)
        pm.addIntentFilterForActivity(qq, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mqqapi") })
        Screen.click("加入频道")
        val i = started()
        assertEquals("com.tencent.mobileqq", i.`package`)
        assertTrue(i.dataString!!.startsWith("mqqapi://forward/url?"))
        // The url_prefix parameter is Base64 of the web link with an _t time stamp appended.
        val target = String(Base64.decode(i.data!!.getQueryParameter("url_prefix"), Base64.DEFAULT))
        assertTrue(target, target.startsWith("$web&_t="))
        // channelWeb gives null for a qm.qq.com link.
        assertEquals(null, QqLinks.channelWeb("https://qm.qq.com/q/EXAMPLE"))
    }

    @Test fun feedbackWithBeaconOffEndsWithTheOffMessage() {
        about()
        Screen.click("反馈问题")
        assertTrue(Screen.texts().any { it.startsWith("当前版本未启用统计与反馈后台") })
        // Types into the first text field through its SetText semantics action. Idle then lets the
        // state take the text before the submit.
        Screen.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("开麦后对方听不到声音"))
        Screen.idle()
        Screen.click("提交")
        // The logs are packed on a background thread first.
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds, idling the main looper each round, until a toast appears.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) { Thread.sleep(20); Screen.idle() }
        // With Beacon off, submitting fails with the "disabled" reason, and the typed text stays
        // on screen.
        assertEquals("提交失败：disabled", ShadowToast.getTextOfLatestToast())
        assertTrue(Screen.texts().contains("开麦后对方听不到声音"))
    }

    @Test fun fireworksPlayTheirBurstsThenEnd() {
        val bursts = mutableIntStateOf(2)
        // Fireworks gets 2 bursts and a callback that sets the count to 0. That takes it out of
        // the composition.
        Screen.show { if (bursts.intValue > 0) Fireworks(bursts.intValue) { bursts.intValue = 0 } }
        // Once the bursts are played, the page is told to remove them.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(0, bursts.intValue)
    }
}
