package com.ixvirel.calredor.update

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import com.ixvirel.calredor.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mirror page saves a custom mirror; the update dialog skips a version, and a forced release offers no way out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateUiTest {
    private fun texts(l: List<SemanticsNode>) = l.flatMap { Screen.texts(it) }

    @Test fun mirrorPageAddsCustomMirror() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { MirrorPage() }
        Screen.idle()
        repeat(2) {
            Screen.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("http://127.0.0.1:8080/"))
            Screen.idle()
            Screen.click("添加")
        }
        assertEquals(listOf("http://127.0.0.1:8080"), Updater.userMirrors(a))
        val t = Screen.texts()
        assertTrue(t.toString(), "1. http://127.0.0.1:8080" in t && "已经有了" in t)
    }

    private fun dialogTexts(r: Updater.Release): Pair<ComponentActivity, List<SemanticsNode>> {
        Updater._state.value = Updater.State.Newer(r)
        Updater.dialog.value = true
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { UpdateDialog() }
        Screen.idle()
        return a to Screen.nodes()
    }

    @Test fun dialogSkipsVersion() {
        val (a, l) = dialogTexts(Updater.Release("v9.0.0", "- 修复", Updater.RELEASES, emptyList(), null))
        assertTrue(texts(l).toString(), "发现新版本 v9.0.0" in texts(l) && "• 修复" in texts(l))
        Screen.click("跳过此版")
        assertEquals("v9.0.0", Updater.skipped(a))
        assertFalse(Updater.dialog.value)
    }

    @Test fun forcedReleaseCannotBeSkipped() {
        val (_, l) = dialogTexts(Updater.Release("v9.0.0", "", Updater.RELEASES, emptyList(), "9.0.0"))
        assertTrue(texts(l).toString(), "当前版本已停止支持，需要更新后才能继续使用" in texts(l))
        assertFalse("跳过此版" in texts(l))
    }
}
