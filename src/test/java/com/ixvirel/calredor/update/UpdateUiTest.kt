/*
 * Two UI tests: the mirror page stores a typed mirror once and rejects a repeat, and an update
 * dialog opened for a forced release leaves out the skip button. The second test sets the Updater
 * state and dialog flag directly, so no network is involved.
 */
package com.ixvirel.calredor.update

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.ixvirel.calredor.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mirror page saves a custom mirror; a forced release offers no way out of the update dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateUiTest {
    @After fun close() = Screen.close()

    @Test fun mirrorPageAddsCustomMirror() {
        val a = Screen.show { MirrorPage() }
        repeat(2) {
            // Types the address through the first node that accepts SetText, the same text both
            // times.
            Screen.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("http://127.0.0.1:8080/"))
            Screen.idle()
            Screen.click("添加")
        }
        // The trailing slash is dropped, and the repeat is not stored, with "已经有了" shown instead.
        assertEquals(listOf("http://127.0.0.1:8080"), Updater.userMirrors(a))
        val t = Screen.texts()
        assertTrue(t.toString(), "1. http://127.0.0.1:8080" in t && "已经有了" in t)
    }

    @Test fun forcedReleaseCannotBeSkipped() {
        // The last Release argument, "9.0.0", is a minimum version, which makes the release
        // forced.
        Updater._state.value = Updater.State.Newer(Updater.Release("v9.0.0", "", Updater.RELEASES, emptyList(), "9.0.0"))
        Updater.dialog.value = true
        Screen.show { UpdateDialog() }
        val t = Screen.texts()
        assertTrue(t.toString(), "当前版本已停止支持，需要更新后才能继续使用" in t)
        assertFalse("跳过此版" in t)
    }
}
