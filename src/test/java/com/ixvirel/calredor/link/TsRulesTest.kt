/*
 * Pins the rules of TsLinkAdapter, TsStatus, TsInterfaces, TsProc and TsPlugin with plain JUnit
 * tests that need no device runtime. The adapter tests use a Node that records every dial, undial,
 * expose and unexpose in the order made. They check both what the adapter returns and the exact
 * sequence of node calls behind it. The other tests give strings, temp folders and files straight
 * to the parsers and the installer and compare the results. Each test builds its own objects and
 * folders, so nothing carries over from one test to the next.
 */
package com.ixvirel.calredor.link

import com.ixvirel.calredor.ts.TsInterfaces
import com.ixvirel.calredor.ts.TsLinkAdapter
import com.ixvirel.calredor.ts.TsNode
import com.ixvirel.calredor.ts.TsPeer
import com.ixvirel.calredor.ts.TsPlugin
import com.ixvirel.calredor.ts.TsStatus

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import java.io.File
import java.io.IOException
import java.nio.file.Files

/** The rules the Tailscale link rests on: which hosts go over the tailnet, routes, names, status and plugin files. */
class TsRulesTest {
    /**
     * Builds a TsPeer with "android" fixed as its third field, so a test sets only the name, DNS
     * name, addresses and online flag, which defaults to true.
     */
    private fun peer(name: String, dns: String, vararg ips: String, online: Boolean = true) = TsPeer(name, dns, "android", ips.toList(), online)

    @Test fun tailnetHostsAreItsAddressesNamesAndPeers() {
        assertTrue(TsLinkAdapter.isTailnet("100.64.0.1"))
        assertTrue(TsLinkAdapter.isTailnet("[fd7a:115c:a1e0::1]"))
        assertTrue(TsLinkAdapter.isTailnet("desk.tail1234.ts.net."))
        assertFalse(TsLinkAdapter.isTailnet("100.128.0.1"))
        assertFalse(TsLinkAdapter.isTailnet("192.168.1.20"))
        assertFalse(TsLinkAdapter.isTailnet("fd00::2"))
        val desk = peer("desk", "desk.example.net.", "100.70.1.2")
        // A name outside ts.net counts only when a given peer has it. It matches the DNS name
        // regardless of case and without the trailing dot, or the short peer name on its own.
        assertTrue(TsLinkAdapter.isTailnet("DESK.example.net", listOf(desk)))
        assertTrue(TsLinkAdapter.isTailnet("desk", listOf(desk)))
    }

    @Test fun hostNamesAreDnsLabelsAndTargetsPreferOnlineIpv4() {
        // Runs of spaces, underscores and punctuation become single hyphens, trimmed at both ends,
        // and the result is lowercased. A name with no usable characters falls back to the second
        // argument, and 80 letters are cut to 63.
        assertEquals("calredor-pixel-8", TsLinkAdapter.hostName("  CalreDor Pixel_8! ", "x"))
        assertEquals("phone", TsLinkAdapter.hostName("小米", "phone"))
        assertEquals(63, TsLinkAdapter.hostName("a".repeat(80), "x").length)
        // Three peers: one offline with only IPv6, one online with both families, and one with no
        // DNS name and no addresses.
        val peers = listOf(peer("old", "old.t.ts.net.", "fd7a:115c:a1e0::9", online = false),
            peer("b", "b.t.ts.net.", "fd7a:115c:a1e0::2", "100.70.0.2"), peer("a", "", online = true))
        // The online peer comes first, with its IPv4 address chosen over its IPv6 one. The offline
        // peer follows, given by its DNS name without the trailing dot. The peer with nothing to
        // dial is dropped.
        assertEquals(listOf("b" to "100.70.0.2", "old" to "old.t.ts.net"), TsLinkAdapter.targets(peers))
    }

    /** A node that dials to fixed local ports; UDP can be made to fail. */
    private class Node(val udpFails: Boolean) : TsNode by nothing() {
        /**
         * Node delegates TsNode to nothing(), a Proxy on which every call throws
         * UnsupportedOperationException carrying the method name. The adapter may therefore use
         * only the four members overridden here. This list logs each of those calls in order.
         */
        val calls = ArrayList<String>()
        override fun dial(host: String, port: Int, udp: Boolean): Int {
            calls += "dial $host $udp"
            if (udp && udpFails) throw IOException("no udp")
            // These fixed ports come back as the local TCP and UDP ports of the Route.
            return if (udp) 40002 else 40001
        }
        override fun undial(localPort: Int, udp: Boolean) { calls += "undial $localPort" }
        /**
         * The call is logged before the throw, so a failed UDP exposure still shows in calls.
         */
        override fun expose(port: Int, udp: Boolean, localPort: Int) {
            calls += "expose $port $udp"
            if (udp && udpFails) throw IOException("no udp")
        }
        override fun unexpose(port: Int, udp: Boolean) { calls += "unexpose $port $udp" }
    }

    @Test fun routesGoThroughLocalForwardsOnlyForTailnetHostsAndClearEndsThem() {
        val node = Node(udpFails = false)
        // The adapter gets the node and three lambdas, returning true, one address and an empty
        // list.
        val a = TsLinkAdapter(node, { true }, { listOf("100.64.0.9") }, { emptyList() })
        // A LAN address is not on the tailnet, so route gives null and the node is never dialed;
        // calls holds no entry for it.
        assertNull(a.route("192.168.1.20", 47310))
        val r = a.route("100.70.0.2", 47310)!!
        assertEquals(TsBridge.Route("127.0.0.1", 40001, "127.0.0.1", 40002), r)
        // A second route to the same host and port gives the same Route without dialing again;
        // calls lists only two dials.
        assertEquals(r, a.route("100.70.0.2", 47310))
        assertTrue(a.expose(47310))
        // clear undials both local forwards and then unexposes both protocols, in that order.
        a.clear()
        assertEquals(listOf("dial 100.70.0.2 false", "dial 100.70.0.2 true", "expose 47310 false", "expose 47310 true",
            "undial 40001", "undial 40002", "unexpose 47310 false", "unexpose 47310 true"), node.calls)
        // After clear the adapter is disabled. It refuses expose and lists no tailnet addresses,
        // even though its lambda still returns one.
        assertFalse(a.enabled)
        assertFalse(a.expose(47310))
        assertEquals(emptyList<String>(), a.tailnetAddrs())
        // Without UDP the route is TCP only, and the client sends its audio over TCP.
        val tcpOnly = TsLinkAdapter(Node(udpFails = true), { true }, { emptyList() }, { emptyList() }).route("100.70.0.2", 47310)!!
        // A null udpHost marks the TCP-only route. The UDP dial threw, yet route still returned a
        // Route.
        assertNull(tcpOnly.udpHost)
    }

    /**
     * expose tries TCP, then UDP. When UDP fails, only the TCP side is unexposed again, expose
     * returns false and exposedPorts stays empty.
     */
    @Test fun aPortWhoseUdpExposureFailsIsNotLeftExposedOverTcp() {
        val node = Node(udpFails = true)
        val a = TsLinkAdapter(node, { true }, { emptyList() }, { emptyList() })
        assertFalse(a.expose(47310))
        assertEquals(listOf("expose 47310 false", "expose 47310 true", "unexpose 47310 false"), node.calls)
        assertEquals(emptySet<Int>(), a.exposedPorts())
    }

    @Test fun statusReadsMissingFieldsAsEmpty() {
        // NeedsLogin is not running. A self given as an empty string parses to null. A peer with
        // only a name gets empty strings, no IPs and offline. A missing ips key reads as an empty
        // list.
        val s = TsStatus.parse("""{"state":"NeedsLogin","loginUrl":"http://x/a","peers":[{"name":"desk"}],"self":""}""")
        assertFalse(s.running)
        assertEquals("http://x/a", s.loginUrl)
        assertNull(s.self)
        assertEquals(listOf(TsPeer("desk", "", "", emptyList(), false)), s.peers)
        assertEquals(emptyList<String>(), s.ips)
    }

    @Test fun interfacesCarryMtuAndUpKeys() {
        // This reads the host JVM's real interfaces, so at least one must exist. Only the first
        // entry's mtu and up are checked, with its JSON text as the failure message.
        val a = JSONArray(TsInterfaces.currentJson())
        assertTrue(a.length() > 0)
        val o = a.getJSONObject(0)
        assertTrue(o.toString(), o.getInt("mtu") > 0 && o.getBoolean("up"))
    }

    @Test fun theLastPanicOfTheLastStartIsReadWithItsSourceLine() {
        val files = Files.createTempDirectory("ts").toFile()
        // lastPanic on a folder with no log returns null.
        assertNull(TsProc.lastPanic(files))
        File(files, "logs").mkdirs()
        // Only the block after the last start marker counts, so "panic: old" is skipped. The panic
        // line is given the file name and line number of the tab-indented source frame below it,
        // inside full-width brackets.
        File(files, "logs/tailscale-stderr.log").writeText("""
            ===== :ts 进程启动 pid=1 =====
            panic: old
            ===== :ts 进程启动 pid=2 =====
            panic: no safe place found to store log state
            goroutine 1 [running]:
            tailscale.com/logpolicy.New(...)
            	tailscale.com/logpolicy/logpolicy.go:512 +0x1c
            """.trimIndent())
        assertEquals("panic: no safe place found to store log state（logpolicy.go:512）", TsProc.lastPanic(files))
        // A new start marker with nothing after it means the latest start has no panic, so the
        // result is null again.
        File(files, "logs/tailscale-stderr.log").appendText("\n===== :ts 进程启动 pid=3 =====\n")
        assertNull(TsProc.lastPanic(files))
    }

    @Test fun aManifestGivesUrlsInOrderAndAnInstallChecksAbiAndSize() {
        // The manifest's sha256 "AB" is read in lowercase, and the URLs keep their given order.
        val m = TsPlugin.parseManifest("""{"version":"1","abi":1,"platforms":{"p":{"file":"f","urls":["u1","u2"],"sha256":"AB","size":3}}}""")
        assertEquals(TsPlugin.Asset("p", "f", listOf("u1", "u2"), "ab", 3), m.assets["p"])
        val dir = Files.createTempDirectory("ts").toFile()
        val src = File(dir, "src.so").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The asset points at a file: URI with its real hash and its size of 4 bytes.
        val a = TsPlugin.Asset("android-x86_64", "f", listOf(src.toURI().toString()), TsPlugin.sha256(src), 4)
        // The manifest's abi 2 against the app's 1 is refused, and the message tells the user to
        // update.
        val e1 = runCatching { TsPlugin.install(dir, m.copy(abi = 2), a) }.exceptionOrNull()!!
        assertEquals("plugin ABI 2 != app ABI 1; update the app", e1.message)
        // An asset declaring 3 bytes for a 4-byte file fails after the download, and that failed
        // install leaves nothing installed.
        val e2 = runCatching { TsPlugin.install(dir, m, a.copy(size = 3)) }.exceptionOrNull()!!
        assertEquals("download failed: size 4 != 3", e2.message)
        assertNull(TsPlugin.installed(dir))
        // A good install lands in a folder named after the manifest version "1", under a fixed
        // file name. installed() then reports the same hash.
        assertEquals(File(dir, "1/libmicmask_tailscale.so"), TsPlugin.install(dir, m, a).file)
        assertEquals(a.sha256, TsPlugin.installed(dir)!!.sha256)
    }
}

/** No member is called unless a test overrides it. */
private inline fun <reified T> nothing(): T = java.lang.reflect.Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
    throw UnsupportedOperationException(m.name)
} as T
