/*
 * Checks packLogs under Robolectric. With two logs in filesDir/logs and a 64 KiB budget, the zip
 * must hold only the newest file. That file is cut to a tail that keeps its last line and fits
 * within the budget.
 */
package com.ixvirel.calredor.ui2

import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The feedback's log pack keeps to its budget. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun packLogsTakesTheNewestTailWithinBudget() {
        val logs = File(ctx.filesDir, "logs").apply { mkdirs() }
        // The old file is dated 1,000,000 ms after the epoch, so the new file is the newest.
        File(logs, "calredor-old.log").apply { writeText("旧\n".repeat(30_000)); setLastModified(1_000_000L) }
        File(logs, "calredor-new.log").apply { writeText("x".repeat(100_000) + "最后一行\n") }
        val zip = packLogs(ctx, 64 * 1024)
        ZipFile(zip).use { z ->
            val e = z.entries().toList()
            assertEquals(listOf("logs/calredor-new.log"), e.map { it.name })
            val text = z.getInputStream(e[0]).reader().readText()
            assertTrue(text.endsWith("最后一行\n"))
            // The entry's size, which is its uncompressed size, must stay within the 64 KiB
            // budget.
            assertTrue(e[0].size <= 64 * 1024)
        }
    }
}
