/*
 * Checks two steps of installing a converted .pth voice. convertOnce lets only one conversion per
 * source run at a time, and a caller arriving for the same source gets the result of the
 * conversion already running. publish moves staged files into the internal dir under a voice id
 * and clears that voice's older generator files from both model dirs.
 */
package com.ixvirel.calredor

import android.app.Application
import android.content.Context

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

/** How a converted .pth voice lands in the model library. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PthInstallTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun aSecondImportOfTheSameSourceWaitsForTheFirstOne() {
        // inside signals that the first conversion has started, go holds it there, and runs counts
        // how many conversion blocks ran.
        val inside = CountDownLatch(1); val go = CountDownLatch(1); val runs = AtomicInteger()
        val first = thread { PthInstall.convertOnce("content://x/a.pth", "a.pth") { runs.incrementAndGet(); inside.countDown(); go.await(); "a" } }
        inside.await()
        var second: String? = null
        // The second call for the same source and name starts while the first is blocked.
        val other = thread { second = PthInstall.convertOnce("content://x/a.pth", "a.pth") { runs.incrementAndGet(); "b" } }
        // The 200 ms pause gives the second thread time to reach convertOnce before the first is
        // released.
        Thread.sleep(200); go.countDown(); first.join(); other.join()
        // The second call returns the first's result "a", and its own block never ran, so the
        // count stays at 1.
        assertEquals("a" to 1, second to runs.get())
        // Done: the same source converts again
        assertEquals("c", PthInstall.convertOnce("content://x/a.pth", "a.pth") { "c" })
    }

    @Test fun aPublishedVoiceReplacesEveryTierOfTheOldOneInBothDirs() {
        val int = ModelStore.internalDir(ctx).apply { mkdirs() }
        val ext = ModelStore.externalDir(ctx).apply { mkdirs() }
        // Old tiers for voice v: the compat generator internally, the base generator externally,
        // and an index file that is not a generator.
        File(int, "v_stream_netg_compat.onnx").writeText("old")
        File(ext, "v_stream_netg.onnx").writeText("old")
        File(int, "v_stream_index.bin").writeText("index")
        val staging = File(int, ".pth-stage-1").apply { mkdirs() }
        // The staging dir gets one new file per suffix in PthInstall.suffixes.
        PthInstall.suffixes.forEach { File(staging, "v$it").writeText("new") }
        PthInstall.publish(int, ext, staging, "v")
        // After publish the internal dir keeps the staging dir and the index, gains the new tier
        // files, and loses the old compat file.
        assertEquals(listOf(".pth-stage-1", "v_stream_index.bin", "v_stream_netg.onnx", "v_stream_netg_b50_l55.onnx"), int.list()!!.sorted())
        // The external copy of the old tier is removed too.
        assertEquals(emptyList<String>(), ext.list()!!.toList())
        assertEquals(listOf("v"), ModelStore.voices(ctx))
    }
}
