/*
 * Writes generator files into the internal and the external model dirs and checks which voice ids
 * ModelStore lists, which it picks as current, and which dir a lookup reads from.
 */
package com.ixvirel.calredor

import android.app.Application
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Voices are the ids of installed generator files in either model dir; lookups prefer the internal dir. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun voicesAndLookupAcrossBothDirs() {
        val int = ModelStore.internalDir(ctx).apply { mkdirs() }
        val ext = ModelStore.externalDir(ctx).apply { mkdirs() }
        // my_voice exists only in the external dir, and yui exists in both dirs with different
        // contents.
        File(ext, ModelStore.voiceFile("my_voice", ModelStore.LIVE_NETG_ALL[0])).writeText("ext")
        File(int, ModelStore.voiceFile("yui", ModelStore.LIVE_NETG_ALL[2])).writeText("int")
        File(ext, ModelStore.voiceFile("yui", ModelStore.LIVE_NETG_ALL[2])).writeText("ext")
        // an index alone does not make a voice
        File(int, ModelStore.voiceFile("idx", "atri48_stream_index.bin")).writeText("int")
        // The ids come back sorted and each only once, even though yui is in both dirs, and the
        // index-only id is left out.
        assertEquals(listOf("my_voice", "yui"), ModelStore.voices(ctx))
        // Here currentVoice answers my_voice, the first id of the list.
        assertEquals("my_voice", ModelStore.currentVoice(ctx))
        // Both dirs hold this file for yui, and locate returns the internal copy.
        assertEquals("int", ModelStore.locate(ctx, "yui_stream_netg_compat.onnx")!!.readText())
    }
}
