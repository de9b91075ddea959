package com.ixvirel.calredor.link

import com.ixvirel.calredor.Host
import com.ixvirel.calredor.Host.url
import com.ixvirel.calredor.Screen
import com.ixvirel.calredor.ts.TsPlugin
import com.ixvirel.calredor.update.Updater

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The 传音 page's Tailscale section, with the plugin the build makes served through two mirrors on 127.0.0.1, and the
 * link over the tailnet in one process: the hub receives on 47310, exposed on its tailnet address, and sends to that address.
 */
@RunWith(RobolectricTestRunner::class)
class TsPageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val st get() = LinkHub.state.value
    private val ts get() = LinkTailscale.state.value
    private val played = ByteArrayOutputStream()

    private fun waitFor(done: () -> Boolean) = Screen.waitFor(20_000, done).also { assertTrue("$st\n$ts", done()) }

    /** RMS of the last second played. */
    private fun playedRms(): Double = synchronized(played) {
        val s = ByteBuffer.wrap(played.toByteArray().takeLast(96000).toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var sum = 0.0; var n = 0
        while (s.hasRemaining()) { val v = s.get().toDouble(); sum += v * v; n++ }
        if (n == 0) 0.0 else sqrt(sum / n)
    }

    @After fun close() { LinkHub.stopSend(); LinkHub.stopReceive(); LinkMonitor.stop(); LinkTailscale.disable(); Screen.close() }

    @Test fun theSwitchAsksConsentThenTheNodeLogsInThroughTheBrowserCarriesALinkAndLogsOut() {
        Host.tsProcess(app)
        val server = Host.repoServer(File("target/ts-plugin").absoluteFile) { it.substringAfterLast('/') }
        Updater.setUserMirrors(app, listOf(server.url, "http://localhost:${server.address.port}/"))
        Host.mic(ShortArray(48000 * 20) { (sin(2 * PI * 440 * it / 48000) * 12000).toInt().toShort() }, 48000)
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> synchronized(played) { played.write(b) } }
        Screen.launch()
        Screen.click("传音")
        Screen.waitFor(5000) { "协议" in Screen.texts() }
        Screen.scrollTo("经 Tailscale 传音"); Screen.click("经 Tailscale 传音")
        Screen.click("隐私政策")
        assertEquals(LinkTailscale.PRIVACY, shadowOf(app).nextStartedActivity.dataString)
        Screen.click("同意并开启")
        Screen.waitFor(20_000) { "在浏览器中登录" in Screen.texts() }
        assertTrue(Screen.texts().toString(), "状态：需要登录" in Screen.texts())
        Screen.click("在浏览器中登录")
        // The browser opens the login page, and that logs the node in; the section follows the node's status.
        URL(shadowOf(app).nextStartedActivity.dataString).readText()
        Screen.waitFor(10_000) { "状态：运行中" in Screen.texts() && TsBridge.current.enabled }
        val ip = ts.ips.single()
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.startsWith("本机 tailnet 地址 $ip（") })

        LinkHub.startReceive()
        assertTrue(st.addrs.toString(), st.addrs.any { it.ip == ip && it.vpn == "Tailscale" })
        LinkHub.startSend(ip, MmLink.DEFAULT_PORT, st.code)
        waitFor { st.txConnected && st.rxPeer != null }
        // The ear return on after connecting: the receiver plays what arrives.
        LinkHub.setOpts { it.copy(monMode = LinkMonitor.MODE_REMOTE) }
        waitFor { playedRms() > 3000 && st.txTransport == "UDP" }
        // The client went through the node's local forward (the route it dialed is kept).
        val route = TsBridge.current.route(ip, MmLink.DEFAULT_PORT)!!
        assertEquals("127.0.0.1", route.tcpHost)
        assertNotEquals(MmLink.DEFAULT_PORT, route.tcpPort)
        // The node drops off the tailnet: polling sees it and takes the route and the address away.
        TsPlugin.loadedOrNull()!!.logout(false)
        waitFor { TsBridge.current == TsBridge.None && st.addrs.none { it.ip == ip } }
        assertEquals(LinkTailscale.STARTING, ts.phase)

        Screen.click("登出并删除插件")
        Screen.waitFor { "状态：关闭" in Screen.texts() && File(app.filesDir, "plugins/tailscale").list()!!.isEmpty() }
        assertFalse(LinkTailscale.consented)
        assertEquals(TsBridge.None, TsBridge.current)
        server.stop(0)
    }
}
