package com.ixvirel.calredor.ui2

import android.app.Application

import com.ixvirel.calredor.Screen

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The number dialog draws through the kit: its title, range line and buttons show, and OK hands back the snapped value. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the page alone, without the app's start-up
class NumberInputDialogTest {
    @After fun close() = Screen.close()

    @Test fun showsItsTextsAndOkGivesTheSnappedValue() {
        var got: Float? = null
        Screen.show { NumberInputDialog("音调", "半音", 2.04f, -12f, 12f, 1f, onDismiss = {}, onOk = { got = it }) }
        val texts = Screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("音调", "范围 -12 ~ +12，步长 1", "取消", "确定")))
        Screen.click("确定")
        assertEquals(2f, got)
    }
}
