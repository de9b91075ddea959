package com.ixvirel.calredor.link

import com.ixvirel.calredor.Host
import com.ixvirel.calredor.Host.url
import com.ixvirel.calredor.Screen
import com.ixvirel.calredor.update.Updater

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.net.URL

/** The 传音 page's Tailscale section, with the plugin the build makes served through two mirrors on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class TsPageTest {
    @After fun close() = Screen.close()

    @Test fun theSwitchAsksConsentThenTheNodeLogsInThroughTheBrowserRunsAndLogsOut() {
        val app = RuntimeEnvironment.getApplication()
        Host.tsProcess(app)
        val server = Host.repoServer(File("target/ts-plugin").absoluteFile) { it.substringAfterLast('/') }
        Updater.setUserMirrors(app, listOf(server.url, "http://localhost:${server.address.port}/"))
        Screen.launch()
        Screen.click("传音")
        Screen.waitFor(5000) { "协议" in Screen.texts() }
        Screen.scrollTo("经 Tailscale 传音"); Screen.click("经 Tailscale 传音")
        Screen.click("隐私政策")
        assertEquals(LinkTailscale.PRIVACY, shadowOf(app).nextStartedActivity.dataString)
        Screen.click("同意并开启")
        Screen.waitFor(20_000) { "在浏览器中登录" in Screen.texts() }
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("状态：需要登录", "插件 0.1.1 (stand-in)")))
        Screen.click("在浏览器中登录")
        // The browser opens the login page, and that logs the node in; the section follows the node's status.
        URL(shadowOf(app).nextStartedActivity.dataString).readText()
        Screen.waitFor(10_000) { "状态：运行中" in Screen.texts() }
        val ip = LinkTailscale.state.value.ips.single()
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.startsWith("本机 tailnet 地址 $ip（") })
        Screen.click("登出并删除插件")
        Screen.waitFor { "状态：关闭" in Screen.texts() && File(app.filesDir, "plugins/tailscale").list()!!.isEmpty() }
        assertFalse(LinkTailscale.consented)
        assertEquals(TsBridge.None, TsBridge.current)
        server.stop(0)
    }
}
