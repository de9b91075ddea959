/*
 * Drives the backup page of MainActivity through Robolectric and checks BackupCodec directly. The
 * first test stores a repo list and a sound file, then backs them up to a zip through the file
 * picker. It wipes both, restores from the same zip and follows the restart that ends the process.
 * The second test offers a file that is not a backup, and the third packs prefs and files, unpacks
 * them into a staging folder and builds zips by hand to test which entry names are accepted.
 */
package com.ixvirel.calredor.backup

import android.content.Intent

import com.ixvirel.calredor.MainActivity
import com.ixvirel.calredor.Prefs
import com.ixvirel.calredor.Screen
import com.ixvirel.calredor.Screen.pick
import com.ixvirel.calredor.Screen.tap
import com.ixvirel.calredor.SoundBoard

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** 设置 › 备份与恢复 as a user runs it on MainActivity, and the bundle's rules. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * A getter, so the application is looked up each time it is used rather than once when the
     * class is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds one instance per test method, so each test gets its own temp folder for the zip
     * and the packed files.
     */
    private val tmp = Files.createTempDirectory("backup").toFile()

    /**
     * Runs after every test, including the codec test that never opens a screen.
     */
    @After fun leave() = Screen.close()

    /**
     * Shared start of the UI tests: launch, then tap "设置" and "备份与恢复" in that order.
     */
    private fun openBackups() {
        Screen.launch()
        tap("设置"); tap("备份与恢复")
    }

    /**
     * Thrown by the test's SecurityManager in place of System.exit, so the restart's exit reaches
     * the test as an exception it can catch.
     */
    private class Exit : SecurityException()

    @Test fun backsUpOpensRestoresAndRestarts() {
        /**
         * commit() writes synchronously, so the repo list is on disk before the backup reads it.
         */
        Prefs.main(app).edit().putString("repos", """[{"name":"r","url":"http://127.0.0.1:1/site/","on":true}]""").commit()
        /**
         * This 960-byte file under "本地" is the one file the toast must count as "1 个文件".
         */
        val sound = File(SoundBoard.dir(app), "本地/叫.pcm").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(960)) }
        val zip = File(tmp, "b.zip")
        openBackups()
        tap("备份到文件"); pick(zip)
        /**
         * The backup finishes off the test's call, so the test polls until the latest toast starts
         * with "备份完成".
         */
        Screen.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("备份完成") == true }
        assertTrue(ShadowToast.getTextOfLatestToast(), "1 个文件" in ShadowToast.getTextOfLatestToast())

        /**
         * Clearing the repos and deleting the sound mean the later checks can only pass if both
         * came back from the zip.
         */
        Prefs.main(app).edit().putString("repos", "[]").commit()
        sound.delete()
        tap("从文件恢复"); pick(zip)
        /**
         * Restore first lists what the zip holds; the test checks the repo and sound counts before
         * confirming with "恢复".
         */
        Screen.waitFor { Screen.texts().any { "模型仓库 1 个" in it } }
        assertTrue(Screen.texts().any { "音效 1 个文件" in it })
        tap("恢复")
        Screen.waitFor { Screen.texts().any { "恢复完成" in it } }
        /**
         * The restored first repo is "r" again, and the sound is back at its full 960 bytes.
         */
        assertEquals("r", org.json.JSONArray(Prefs.main(app).getString("repos", "[]")).getJSONObject(0).getString("name"))
        assertEquals(960L, sound.length())

        // The restart: a fresh task for the launcher's activity, then the process ends itself.
        val main = Thread.currentThread()
        /**
         * checkPermission is emptied so that installing the manager blocks nothing else, and
         * checkExit throws only when exit is called on the test thread.
         */
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) { if (Thread.currentThread() == main) throw Exit() }
        })
        try {
            Screen.click("立即重启")
            // Robolectric records the restart intent instead of starting it; it must target
            // MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
            val relaunch = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
            assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            // Idling runs queued work, and the exit must surface as Exit somewhere in the cause
            // chain of what idle throws; five passes without it fail the test.
            try { repeat(5) { Screen.idle() }; fail("the process did not end") } catch (e: Exception) {
                assertTrue(generateSequence<Throwable>(e) { it.cause }.any { it is Exit })
            }
        } finally { System.setSecurityManager(null) }
    }

    @Test fun aFileThatIsNotABackupIsRefused() {
        // The file has a .zip name but no zip content, so only the content can cause the refusal.
        val wav = File(tmp, "a.zip").apply { writeText("RIFF....WAVE") }
        openBackups()
        tap("从文件恢复"); pick(wav)
        // The refusal is shown only as a toast, and its exact text is checked.
        Screen.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("不是有效的 CalreDor 备份文件", ShadowToast.getTextOfLatestToast())
    }

    @Test fun prefsKeepTheirTypesAndThePolicyHolds() {
        val bytes = ByteArrayOutputStream()
        // Each of the four files holds "x". "voiceprint.bin" goes in group "voiceprint" and the
        // others in "sounds"; FileItem takes the group, the relative path and the source file.
        val files = listOf("效果包/叮.pcm", "效果包/mine.pcm", "atri48.onnx", "voiceprint.bin").map { rel ->
            BackupCodec.FileItem(if (rel.endsWith(".bin")) "voiceprint" else "sounds", rel,
                File(tmp, rel).apply { parentFile!!.mkdirs(); writeText("x") })
        }
        // "calredor" mixes string, int, long, float, boolean and string set values, plus "ts_on"
        // and "bench_atri"; "live" holds one float.
        BackupCodec.pack(bytes, "v", 1L, 0L, "t", mapOf(
            "calredor" to mapOf("s" to "a", "i" to 3, "l" to 4L, "f" to 0.5f, "b" to true, "ss" to setOf("y", "x"),
                "ts_on" to true, "bench_atri" to "1"),
            "live" to mapOf("in_gain" to 2f)), files)
        // Unpacking writes into "staging" and returns the prefs, the kept files by group, the
        // manifest and a count of ignored entries.
        val u = BackupCodec.unpack(ByteArrayInputStream(bytes.toByteArray()), File(tmp, "staging"))
        // Each value keeps its type (3 stays Int, 4L stays Long, 0.5f stays Float), the set's
        // order does not matter, and "ts_on" and "bench_atri" do not come back.
        assertEquals(mapOf("b" to true, "f" to 0.5f, "i" to 3, "l" to 4L, "s" to "a", "ss" to setOf("x", "y")), u.prefs["calredor"])
        assertEquals(mapOf("in_gain" to 2f), u.prefs["live"])
        // Built-in sounds come back from the app's assets and models from the repository: neither is packed.
        assertEquals(mapOf("sounds" to listOf("效果包/mine.pcm"), "voiceprint" to listOf("voiceprint.bin")), u.files)

        // Builds a zip with the first round trip's manifest followed by the given names as empty
        // entries; only the manifest entry has content.
        fun zip(vararg names: String) = ByteArrayOutputStream().also { o ->
            ZipOutputStream(o).use { z -> (listOf(BackupCodec.MANIFEST) + names).forEach { z.putNextEntry(ZipEntry(it)); if (it == BackupCodec.MANIFEST) z.write(BackupCodec.manifestJson(u.manifest).toByteArray()); z.closeEntry() } }
        }.toByteArray()
        // An entry of a newer version is skipped; one that climbs out of its folder fails the whole import.
        assertEquals(1, BackupCodec.unpack(ByteArrayInputStream(zip("prefs/later.json")), File(tmp, "s2")).ignored)
        // Tries three names: a parent climb with forward slashes, the same with backslashes, and a
        // drive-letter path. Each must throw BadBackup with a message that starts "unsafe entry".
        for (bad in listOf("files/sounds/../../x", "files/sounds/a\\..\\x", "C:/x")) {
            try { BackupCodec.unpack(ByteArrayInputStream(zip(bad)), File(tmp, "s3")); fail(bad) } catch (e: BackupCodec.BadBackup) {
                assertTrue(e.message!!.startsWith("unsafe entry"))
            }
        }
    }
}
