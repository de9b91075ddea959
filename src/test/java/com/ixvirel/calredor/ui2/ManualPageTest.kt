/*
 * Tests the manual page and its Markdown renderer Md. mirror() starts a loopback HTTP server that
 * answers every path with the same text, and sets it as the one user mirror, so ManualStore's
 * fetch reaches it. With no mirror set, the fetch fails and the bundled copy from the assets is
 * shown. The manual-rev line decides the winner: a higher rev takes over and is saved to filesDir,
 * and a lower one is refused. Md is tested directly on a small document.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.Screen
import com.ixvirel.calredor.update.Updater
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The manual: opened from the settings page, the bundled copy, its anchor links, and a newer copy fetched through a custom mirror. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class ManualPageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so that stop() can shut the server down; it stays null when a test starts none.
     */
    private var server: HttpServer? = null

    /** A mirror on 127.0.0.1 that answers every path with [text]. */
    private fun mirror(text: String) {
        // Port 0 picks a free port, which is read back below for the mirror address.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path gets the same body, sent with its exact length.
        s.createContext("/") { ex -> val b = text.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        s.start()
        server = s
        Updater.setUserMirrors(app, listOf("http://127.0.0.1:${s.address.port}"))
    }

    @After fun stop() { server?.stop(0); Screen.close() }

    /**
     * The bundled manual from the assets. Tests derive remote copies from it by editing its rev
     * line.
     */
    private val bundled get() = app.assets.open("manual.md").reader().readText()

    /** Opens the manual and waits for the fetch to end with [status]. */
    private fun manual(status: String) {
        Screen.scrollTo("使用教程")
        Screen.click("使用教程")
        val end = System.currentTimeMillis() + 15_000
        // Polls for up to 15 seconds, idling each round, until the status text shows.
        while (status !in Screen.texts() && System.currentTimeMillis() < end) { Thread.sleep(20); Screen.idle() }
    }

    @Test fun bundledCopyJumpsToItsAnchorsAndANewerFetchedCopyTakesOver() {
        Screen.show { V2App(MainViewModel(app)) }
        Screen.click("设置")
        manual("网络不通，显示内置版本")
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("网络不通，显示内置版本", "目录：")))
        // The anchor link jumps within the page: the problems section comes into view and the
        // table of contents leaves it.
        Screen.click("遇到问题")
        Screen.idle()
        assertTrue(Screen.texts().toString(), "下载失败" in Screen.texts() && "目录：" !in Screen.texts())

        // Rev 2 beats the bundled rev 1, and the changed contents label shows which copy is
        // displayed.
        mirror(bundled.replace("manual-rev: 1", "manual-rev: 2").replace("目录：", "目录（线上版）："))
        Screen.click("返回")
        manual("已是最新版")
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("已是最新版", "目录（线上版）：")))
        // The fetched copy is kept and shown first next time.
        assertTrue(File(app.filesDir, "manual.md").readText().contains("目录（线上版）"))
    }

    @Test fun aLinkWithAStrayPercentIsIgnored() {
        // The link target becomes #100%, which has a stray percent. Clicking it must leave the
        // page where it was, with the contents still in view.
        mirror(bundled.replace("manual-rev: 1", "manual-rev: 2").replace("(#遇到问题)", "(#100%)"))
        Screen.show { V2App(MainViewModel(app)) }
        Screen.click("设置")
        manual("已是最新版")
        Screen.click("遇到问题")
        assertTrue(Screen.texts().toString(), "目录：" in Screen.texts())
    }

    @Test fun anOlderRemoteCopyIsRefused() {
        mirror(bundled.replace("manual-rev: 1", "manual-rev: 0"))
        // Rev 0 is older. A null result and a thrown error both read as null here, and nothing is
        // saved.
        assertNull(runCatching { runBlocking { ManualStore.fetch(app) } }.getOrNull())
        assertFalse(File(app.filesDir, "manual.md").exists())
    }

    @Test fun markdownBlocksListsTablesAnchorsAndLinks() {
        // One string covers: a heading with markup, a comment line, a two-line paragraph, a nested
        // list followed by an ordered item, a quote that holds a list, a table with an alignment
        // row, a fenced code block and a rule.
        val b = Md.parse("# Hello, **World** 1\n<!-- manual-rev: 3 -->\npara one\nline two\n\n- a\n  - a1\n2. b\n\n> quote\n> - q\n\n" +
            "| h1 | h2 |\n|---|:--:|\n| x | [y](#hello-world-1) |\n\n```\ncode *x*\n```\n---\n")
        // The heading keeps its raw text. Its anchor drops the markup and the comma, lowercases
        // the words and joins them with hyphens: "Hello, **World** 1" becomes "hello-world-1".
        assertEquals(Md.Block.Heading(1, "Hello, **World** 1", "hello-world-1"), b[0])
        assertEquals(Md.Block.Para("para one\nline two"), b[1])
        // Each item carries an ordered flag, a number (0 when unordered) and its text. The
        // indented a1 nests under a, and "2." gives number 2.
        assertEquals(Md.Block.ListBlock(listOf(Md.Item(false, 0, "a", listOf(Md.Item(false, 0, "a1", emptyList()))), Md.Item(true, 2, "b", emptyList()))), b[2])
        assertEquals(Md.Block.Quote(listOf(Md.Block.Para("quote"), Md.Block.ListBlock(listOf(Md.Item(false, 0, "q", emptyList()))))), b[3])
        assertEquals(Md.Block.Table(listOf("h1", "h2"), listOf(listOf("x", "[y](#hello-world-1)"))), b[4])
        // The comment line yields no block, so the code block and the rule are the last two of
        // seven blocks.
        assertEquals(listOf(Md.Block.Code("code *x*"), Md.Block.Hr), b.drop(5))
        assertEquals(6, Md.visualLen("中文[ab](#x)"))

        val clicked = ArrayList<String>()
        val s = Md.inline("see [y](#hello-world-1) and `c`", Color.Blue, Color.Gray) { clicked += it }
        // inline strips the link and code markup from the text and attaches a clickable annotation
        // to the link label.
        assertEquals("see y and c", s.text)
        (s.getLinkAnnotations(0, s.length).single().item as LinkAnnotation.Clickable).let { it.linkInteractionListener!!.onClick(it) }
        // Clicking that one annotation hands the raw target, with its #, to the callback.
        assertEquals(listOf("#hello-world-1"), clicked)
    }
}
