/*
 * Runs the whole link inside one Robolectric process: LinkHub receives on the default port and
 * sends to itself on 127.0.0.1. A fake mic feeds a 440 Hz tone, and every AudioTrack write is
 * copied into played so that loudness can be measured. Tests drive the link either through the
 * "传音" page with Screen clicks or through LinkHub calls, then wait on LinkHub.state. @Before sets
 * up the hub and the audio, and @After stops sending, receiving, the engine factory, the monitor
 * and the screen, so no link outlives its test.
 */
package com.ixvirel.calredor.link

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.ixvirel.calredor.Host
import com.ixvirel.calredor.Screen

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/** The link in one process: the same hub receives on 47310 and sends to it on 127.0.0.1, as two devices would. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * A getter, so the application is looked up each time it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Gathers the bytes of every AudioTrack write. Access goes through synchronized because the
     * listener and the test read and write it.
     */
    private val played = ByteArrayOutputStream()
    /**
     * A getter, so every read sees the hub's latest state.
     */
    private val st get() = LinkHub.state.value

    @Before fun micAndSpeaker() {
        // Must run before any other LinkHub call in the test.
        LinkHub.init(app)
        // The monitor is off now; a frame the last test's link delivered after its stop must not show as this one's source.
        LinkMonitor.stop()
        // Twenty seconds of tone at amplitude 12000 and 48 kHz outlasts the longest wait here,
        // which is 15 s.
        Host.mic(ShortArray(48000 * 20) { (sin(2 * PI * 440 * it / 48000) * 12000).toInt().toShort() }, 48000)
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> synchronized(played) { played.write(b) } }
    }

    @After fun stop() { LinkHub.stopSend(); LinkHub.stopReceive(); LinkHub.engineMaker = null; LinkMonitor.stop(); Screen.close() }

    /**
     * Waits up to 15 s, then checks the condition once more, with the whole state as the failure
     * message.
     */
    private fun waitFor(done: () -> Boolean) = Screen.waitFor(15_000, done).also { assertTrue(st.toString(), done()) }

    /** RMS of the last second played. */
    private fun playedRms(): Double = synchronized(played) {
        // 96000 bytes is 48000 little-endian 16-bit samples.
        val b = played.toByteArray().takeLast(96000).toByteArray()
        val s = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var sum = 0.0; var n = 0
        while (s.hasRemaining()) { val v = s.get().toDouble(); sum += v * v; n++ }
        // The 12000-amplitude tone has an RMS of about 12000/√2 ≈ 8485, so the tests' threshold of
        // 3000 means the tone is clearly playing.
        if (n == 0) 0.0 else sqrt(sum / n)
    }

    @Test fun thePageConnectsWithAScannedLinkAndTheReceiverPlaysTheMic() {
        // get() returns the activity that shadowOf(a) needs below.
        val a = Screen.launch().get()
        Screen.click("传音")
        // The page's first composition takes a moment.
        Screen.waitFor(5000) { "协议" in Screen.texts() }
        val clip = app.getSystemService(ClipboardManager::class.java)!!
        clip.setPrimaryClip(ClipData.newPlainText("addr", "127.0.0.1:8554"))
        Screen.click("粘贴")
        assertTrue(Screen.texts().toString(), "127.0.0.1:8554" in Screen.texts())
        // Receiving is started first so that st.code exists for the pairing link.
        LinkHub.startReceive()
        // Granted before the click on "扫码", which is expected to start the scanner activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Screen.click("扫码")
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component!!.className)
        val link = MmPairUri(listOf("127.0.0.1"), MmLink.DEFAULT_PORT, st.code, "", "").encodeQr()
        // The scanned text comes back in the SCAN_RESULT extra of an OK result.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", link))
        Screen.idle()
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("127.0.0.1:47310", st.code)))
        Screen.click("连接")
        // Both directions must be up: the sender is connected and the receiver sees a peer.
        waitFor { st.txConnected && st.rxPeer != null }
        // The ear return on after connecting: the sender asked for no monitor return, so only the receiver plays here.
        Screen.click("仅远端")
        // The transport must have reached UDP, and the monitor must name a source.
        waitFor { playedRms() > 3000 && st.txTransport == "UDP" && st.monSrc.isNotEmpty() }
        assertEquals("Opus", st.txCodec)
        assertEquals("已加密", st.txCrypto)
        assertEquals(LinkMonitor.label(LinkMonitor.SRC_RX), st.monSrc)
        // Connecting saved exactly one device, with the code it used.
        assertEquals(st.code, st.saved.single().code)
        Screen.scrollTo("复制配对链接"); Screen.click("复制配对链接")
        // The copied link parses back to this hub's code and device name.
        val mine = MmPairUri.parse(clip.primaryClip!!.getItemAt(0).text.toString())!!
        assertEquals(st.code, mine.code)
        assertEquals(LinkHub.deviceName(), mine.name)
    }

    @Test fun aPairingLinkTypedIntoTheAddressFieldUsesItsCode() {
        Screen.launch()
        Screen.click("传音")
        Screen.waitFor(5000) { "协议" in Screen.texts() }
        LinkHub.startReceive()
        // The address field takes the whole pairing link, and connecting uses the code inside it.
        Screen.type("地址（IP:端口 或配对链接）", MmPairUri(listOf("127.0.0.1"), MmLink.DEFAULT_PORT, st.code, "", "").encodeQr())
        Screen.click("连接")
        waitFor { st.txConnected }
    }

    @Test fun theServiceShowsTheLinkAndItsStopEndsIt() {
        LinkHub.startReceive()
        // The service is built while a receiver runs, so its foreground notification describes
        // that link.
        val svc = Robolectric.buildService(LinkService::class.java).create().get()
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals("传音 接收中", n.extras.getCharSequence("android.title").toString())
        assertEquals("CalreDor 自有协议，已加密", n.extras.getCharSequence("android.text").toString())
        // The "stop" action turns receiving off at once; no wait is needed before the check.
        svc.onStartCommand(Intent(app, LinkService::class.java).setAction("stop"), 0, 1)
        assertFalse(st.rxOn)
    }

    /** A voice changer that answers each block at once, inverted. */
    private class Inverter : LinkHub.VcEngine {
        override val voice = "反相"
        /**
         * Takes the block's start and end positions, two timestamps, a flag and the count of
         * samples pushed before the block.
         */
        override var onBlock: ((Long, Long, Long, Long, Boolean, Long) -> Unit)? = null
        override val blockMs = 10
        override val lagMs = 0
        private var out: ((ShortArray) -> Unit)? = null
        private var pushed = 0L
        override fun start(onStage: (String) -> Unit, out: (ShortArray) -> Unit) { onStage("加载"); this.out = out }
        override fun feed(pcm: ShortArray, endPos: Int) {
            val t = System.currentTimeMillis()
            // endPos is read as an unsigned 32-bit value, and the start is that value minus the
            // block size; both timestamps are now, so the reported time in the engine is zero.
            onBlock?.invoke((endPos.toLong() and 0xFFFFFFFFL) - pcm.size, endPos.toLong() and 0xFFFFFFFFL, t, t, false, pushed)
            pushed += pcm.size
            // Negation wraps for -32768: 32768.toShort() is -32768 again.
            out?.invoke(ShortArray(pcm.size) { (-pcm[it]).toShort() })
        }
        override fun stop() { out = null }
        /**
         * Returns a text that reports only the denoise setting.
         */
        override fun configure(denoise: Boolean, gateOn: Boolean, vp: MmVcVp?) = "降噪 $denoise"
    }

    @Test fun aRemoteVoiceChangeReachesTheNodeAndComesBackWithItsTiming() {
        // Every engine the hub makes in this test is an Inverter.
        LinkHub.engineMaker = { Inverter() }
        // vcRemote offers this device's voice changing to peers, vcAuto and MODE_REMOTE are set
        // alongside, and the hub then sends to itself.
        LinkHub.setOpts { it.copy(vcRemote = true, vcAuto = true, monMode = LinkMonitor.MODE_REMOTE) }
        LinkHub.startReceive()
        LinkHub.startSend("127.0.0.1", MmLink.DEFAULT_PORT, st.code)
        // The node is up, the timing window has entries and the result is audible.
        waitFor { st.vcNode && LinkHub.vcTiming.window().isNotEmpty() && playedRms() > 3000 }
        assertEquals(LinkHub.deviceName(), st.vcServing)
        // What plays is the voice changer's output.
        assertEquals(LinkMonitor.SRC_VC, LinkMonitor.src)
        assertTrue(LinkHub.loadText(), LinkHub.loadText().startsWith("音色 反相"))
        // The sender learns the peer's voice "反相" and gets a segment line starting with "端到端".
        waitFor { st.vcPeer == "反相" && st.vcSegLine.startsWith("端到端") }
        LinkHub.setOpts { it.copy(vcRemote = false) }
        // Turning vcRemote off withdraws the node.
        waitFor { !st.vcNode }
    }

    @Test fun aSavedDeviceIsConnectedAgainOnForegroundUnlessTheUserStopped() {
        LinkHub.startReceive()
        // Connecting here also saves the device for onForeground.
        LinkHub.startSend("127.0.0.1", MmLink.DEFAULT_PORT, st.code)
        waitFor { st.txConnected }
        // Stopping the receiver ends the sender's link too, but the user did not stop sending, so
        // onForeground reconnects.
        LinkHub.stopReceive()
        waitFor { !st.txOn }
        LinkHub.startReceive()
        LinkHub.onForeground()
        waitFor { st.txConnected }
        // stopSend counts as the user stopping, so the next onForeground leaves sending off.
        LinkHub.stopSend()
        LinkHub.onForeground()
        assertFalse(st.txOn)
    }

    @Test fun mdnsAdvertisesTheReceiverAndResolvesFoundOnesOneAtATime() {
        LinkHub.startReceive()
        // Idling lets the receiver's mDNS registration reach the shadow NsdManager.
        Screen.idle()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The shadow finds the registration by service name and type.
        val mine = NsdServiceInfo().apply { serviceName = LinkHub.deviceName(); serviceType = MmLink.MDNS_TYPE }
        val txt = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(mine))!!.attributes
        assertEquals("calredor", String(txt["app"]!!))
        // "id" is 32 characters, as 16 bytes written in hex would be.
        assertEquals(32, String(txt["id"]!!).length)

        LinkHub.discover()
        val found = nsd.getDiscoveryListeners(MmLink.MDNS_TYPE)!!.single()
        fun peer(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = MmLink.MDNS_TYPE }
        found.onServiceFound(peer(LinkHub.deviceName()))
        found.onServiceFound(peer("书房电脑"))
        found.onServiceFound(peer("客厅手机"))
        // "书房电脑" is being resolved while "客厅手机" has no resolve listener yet: one resolve at a
        // time.
        assertEquals(1, nsd.getResolveListeners(peer("书房电脑"))!!.size)
        assertEquals(0, nsd.getResolveListeners(peer("客厅手机")).orEmpty().size)
        val desk = peer("书房电脑").apply {
            host = InetAddress.getByName("10.1.2.3"); port = MmLink.DEFAULT_PORT
            setAttribute("v", "1"); setAttribute("app", "calredor"); setAttribute("plat", "windows")
            // The id is sent in uppercase and caps as the text "34".
            setAttribute("id", "AB".repeat(16)); setAttribute("caps", "34")
        }
        nsd.getResolveListeners(peer("书房电脑"))!!.single().onServiceResolved(desk)
        // The device list holds the resolved peer with its address, port, lowercase id and caps
        // 34.
        assertEquals(listOf(LinkDevice("书房电脑", "10.1.2.3", MmLink.DEFAULT_PORT, false, 0, "ab".repeat(16), 34)), st.devices)
        // Once the first resolve completes, the queued peer's resolve starts.
        assertEquals(1, nsd.getResolveListeners(peer("客厅手机")).orEmpty().size)
    }
}
