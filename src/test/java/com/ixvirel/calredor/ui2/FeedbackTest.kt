package com.ixvirel.calredor.ui2

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Feedback with Beacon off: the upload is refused and the form is kept; the log pack keeps to its budget. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun submitWithBeaconOffSaysSoAndKeepsTheForm() = runBlocking {
        val content = mutableStateOf("开麦后对方听到回声")
        val busy = mutableStateOf(true)
        val toasts = ArrayList<String>()
        FeedbackSubmitJob(content, mutableStateOf(""), mutableStateOf(emptyList()), mutableStateOf(true),
            busy, mutableStateOf(""), ctx, { toasts += it }, false, 2)()
        assertEquals(listOf("提交失败：disabled"), toasts)
        assertEquals("开麦后对方听到回声", content.value)
        assertFalse(busy.value)
    }

    @Test fun packLogsTakesTheNewestTailWithinBudget() {
        val logs = File(ctx.filesDir, "logs").apply { mkdirs() }
        File(logs, "calredor-old.log").apply { writeText("旧\n".repeat(30_000)); setLastModified(1_000_000L) }
        File(logs, "calredor-new.log").apply { writeText("x".repeat(100_000) + "最后一行\n") }
        val zip = packLogs(ctx, 64 * 1024)
        ZipFile(zip).use { z ->
            val e = z.entries().toList()
            assertEquals(listOf("logs/calredor-new.log"), e.map { it.name })
            val text = z.getInputStream(e[0]).reader().readText()
            assertTrue(text.endsWith("最后一行\n"))
            assertTrue(e[0].size <= 64 * 1024)
        }
    }
}
