/*
 * Unit checks on Updater's pure rules, with no UI: version comparison and pre-release detection,
 * parsing a feed's release JSON, and mirror normalization and URL building. The last test also
 * checks the order of download sources that plan returns for the user's mirrors and for direct
 * mode.
 */
package com.ixvirel.calredor.update

import android.app.Application
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the update job rests on: version order, the feed's release JSON and mirror order. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdaterRulesTest {
    private val ctx: Application get() = RuntimeEnvironment.getApplication()

    @Test fun versionOrder() {
        assertTrue(Updater.isNewer("v2.1.5", "2.1.4-alpha.2"))          // v prefix is not a number
        assertTrue(Updater.isNewer("2.1.10", "2.1.9"))
        assertTrue(Updater.isNewer("2.1.4-alpha.3", "2.1.4-alpha.2"))   // pre-release number counts
        assertTrue(Updater.isNewer("2.1.4-beta.1", "2.1.4-alpha.9"))
        assertTrue(Updater.isNewer("2.1.4-rc.1", "2.1.4-beta.9"))
        assertTrue(Updater.isNewer("2.1.4", "2.1.4-rc.2"))              // a release beats its rc
        // A capital "V" prefix does not make the same version count as newer.
        assertFalse(Updater.isNewer("V2.1.4", "2.1.4"))
        assertTrue(Updater.isPre("2.1.4-beta.1")); assertFalse(Updater.isPre("2.1.4"))
    }

    @Test fun feedJsonGivesRelease() {
        // The notes hold a "min_supported_version" line between runs of blank lines, and parsing
        // takes it out as the minimum version.
        val r = Updater.parseRelease("""{"version":"2.2.0","notes":"- fix a\n\n\n\nmin_supported_version: 2.1.5\n\n- fix b",
            "assets":[{"name":"notes.txt","url":"https://x.example/n","size":1},
                      {"name":"app.apk","url":"https://github.com/o/r/releases/download/v2.2.0/app.apk","size":42}]}""")
        // A feed with only "version" gets its tag by adding the "v" prefix.
        assertEquals("v2.2.0", r.tag)
        assertEquals("2.2.0", r.version)
        assertEquals("${Updater.RELEASES}/tag/v2.2.0", r.pageUrl)
        assertEquals("2.1.5", r.minVersion)
        // With the minimum line removed, the run of blank lines left shrinks to a single blank
        // line.
        assertEquals("- fix a\n\n- fix b", r.notes)
        assertTrue(r.forces())
        // apk() picks the app.apk asset, even though notes.txt comes first.
        assertEquals(42L, r.apk()?.size)
        // The string "null" as the minimum version does not force the update.
        assertFalse(Updater.parseRelease("""{"tag":"v2.2.1","notes":"","min_supported_version":"null"}""").forces())
    }

    @Test fun mirrorAddressesAndOrder() {
        // Spaces are trimmed, https is added when no scheme is given, and the trailing slash is
        // dropped.
        assertEquals("https://gh.example/p", Updater.normalizeMirror(" gh.example/p/ "))
        assertEquals("http://127.0.0.1:8080", Updater.normalizeMirror("http://127.0.0.1:8080"))
        // An address with a query is rejected, as is a scheme other than http or https.
        assertNull(Updater.normalizeMirror("https://gh.example/?a=1"))
        assertNull(Updater.normalizeMirror("ftp://gh.example"))
        // The mirrored URL is the mirror plus the full GitHub URL, and a null mirror means the
        // plain URL.
        assertEquals("https://m.example/https://github.com/a", Updater.mirrorUrl("https://m.example/", "https://github.com/a"))
        assertEquals("https://github.com/a", Updater.mirrorUrl(null, "https://github.com/a"))
        assertTrue(Updater.BUILTIN_MIRRORS.all { Updater.normalizeMirror(it) == it })
        // 手动镜像按顺序在前，最后直连；直连模式只用直连。两种都不测速、不联网。
        Updater.setUserMirrors(ctx, listOf("https://b.example", "https://a.example"))
        // User mirrors keep their given order, and null, the direct link, comes last.
        assertEquals(listOf("https://b.example", "https://a.example", null), runBlocking { Updater.plan(ctx, "https://github.com/x") })
        Updater.setUserMirrors(ctx, emptyList())
        Updater.setMode(ctx, 1)
        // In mode 1 the plan holds only the direct link.
        assertEquals(listOf<String?>(null), runBlocking { Updater.plan(ctx, "https://github.com/x") })
    }
}
