/*
 * Runs MmLinkServer and MmLinkClient, and MicYouServer and MicYouClient, against each other on
 * 127.0.0.1. It also checks the helpers around them: string cutting in BOut and BIn, address
 * labelling in MmNet and drift control in MmPlayout. Servers bind port 0 or a probed free port.
 * Received samples are collected in lists that are touched only under synchronized, and every
 * server is stopped in finally.
 */
package com.ixvirel.calredor.link

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.math.PI
import kotlin.math.sin

/** The link's protocols between a server and a client on 127.0.0.1, and the rules they rest on. */
class LinkProtoTest {
    /**
     * The id is 16 bytes that all equal the capability value, and the name is "端" plus that value,
     * so the peer's identity can be predicted.
     */
    private fun cfg(intent: Int, codec: Int = MmLink.CODEC_OPUS) =
        MmLinkConfig(ByteArray(16) { intent.toByte() }, "端$intent", "android", intent, preferCodec = codec)

    /**
     * Polls every 20 ms for up to 10 s and returns either way; callers assert afterwards.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test fun aWrongCodeIsRefusedAndFiveLockTheReceiver() {
        // The server listens on port 0, accepts the code "123456" and gives each session a
        // listener that does nothing.
        val srv = MmLinkServer(0, cfg(MmLink.CAP_RECV), { "123456" }, { object : MmSessionListener {} }, {})
        srv.start()
        try {
            // "123 456" connects, so the space is not counted when codes are compared. The server
            // was built with CAP_RECV, and it shows up as "端2" with id "02"×16.
            val s = MmLinkClient.connect("127.0.0.1", srv.boundPort, cfg(MmLink.CAP_SEND), "123 456", true, object : MmSessionListener {})
            assertEquals("端2", s.peerName)
            assertEquals("02".repeat(16), s.peerId)
            s.close()
            // Returns 0 on success or the MmLinkException's code.
            fun codeOf(code: String) = try {
                MmLinkClient.connect("127.0.0.1", srv.boundPort, cfg(MmLink.CAP_SEND), code, true, object : MmSessionListener {}); 0
            } catch (e: MmLinkException) { e.code }
            // Five wrong codes each get E_BAD_CODE, and after that even the right code gets
            // E_BUSY.
            repeat(5) { assertEquals(MmLink.E_BAD_CODE, codeOf("654321")) }
            assertEquals(MmLink.E_BUSY, codeOf("123456"))
        } finally { srv.stop() }
    }

    @Test fun pcmOverTcpArrivesUnchangedAndEncrypted() {
        val got = ArrayList<Short>()
        // Both ends prefer CODEC_PCM16, so samples cross uncompressed and must match exactly.
        val srv = MmLinkServer(0, cfg(MmLink.CAP_RECV, MmLink.CODEC_PCM16), { "246810" },
            { object : MmSessionListener { override fun onPcm(s: MmSession, pcm: ShortArray) { synchronized(got) { got.addAll(pcm.toList()) } } } }, {})
        srv.start()
        try {
            val s = MmLinkClient.connect("127.0.0.1", srv.boundPort, cfg(MmLink.CAP_SEND, MmLink.CODEC_PCM16), "246810", true, object : MmSessionListener {})
            // Sending waits until peerCaps is set by the handshake.
            waitFor { s.peerCaps != null }
            // The ramp runs from -16000 in steps of 7 up to 4799×7−16000 = 17593, all inside Short
            // range.
            val ramp = ShortArray(4800) { (it * 7 - 16000).toShort() }
            s.sendPcm(ramp)
            waitFor { synchronized(got) { got.size >= ramp.size } }
            assertEquals(ramp.toList(), synchronized(got) { got.toList() })
            assertEquals("PCM", MmTx(s).codec)
            assertEquals("TCP", MmTx(s).transport)
            assertTrue(s.encrypted)
            s.close()
        } finally { srv.stop() }
    }

    @Test fun micYouCarriesPcmAndReportsStatsBack() {
        // Opens and closes a socket on port 0 to get a free port, because MicYouServer takes a
        // fixed port.
        val port = ServerSocket(0).use { it.localPort }
        val got = ArrayList<Short>()
        var peer: String? = null
        // The second callback receives the peer's IP and sets peer; stop() later sets it back to
        // null.
        val srv = MicYouServer(port, { pcm -> synchronized(got) { got.addAll(pcm.toList()) } }, { ip, _ -> peer = ip })
        srv.start()
        val c = MicYouClient("127.0.0.1", port)
        try {
            c.open()
            // 480 samples at 48 kHz is 10 ms of a 440 Hz tone.
            val tone = ShortArray(480) { (sin(2 * PI * 440 * it / 48000) * 9000).toInt().toShort() }
            // The server answers pings and sends its stats every second: the client's send keeps both going.
            val end = System.currentTimeMillis() + 2500
            // About 2.5 s of sends covers at least two of the server's one-second stats reports.
            while (System.currentTimeMillis() < end) { c.send(tone); Thread.sleep(10) }
            // 4800 samples is ten of the 480-sample sends.
            waitFor { c.peerStats != null && synchronized(got) { got.size >= 4800 } }
            assertEquals("127.0.0.1", peer)
            // The first packet arrives sample for sample.
            assertEquals(tone.toList(), synchronized(got) { got.subList(0, 480).toList() })
            assertTrue(c.rttMs >= 0)
            assertEquals(0f, c.peerStats!!.packetLoss)
            srv.stop()
            assertEquals(null, peer)
        } finally { c.close(); srv.stop() }
    }

    @Test fun aLongNameIsCutOnACharacterBoundary() {
        // Of 100 "好" after "a", 84 remain: whole characters are dropped, never part of one.
        assertEquals("a" + "好".repeat(84), BIn(BOut().str8("a" + "好".repeat(100)).toBytes()).str8())
    }

    @Test fun addressesAreLabelledAndOnlyTunnelsCountAsTunnels() {
        // Output is lowercase, and byte -1 becomes "ff".
        assertEquals("0aff", MmNet.hex(byteArrayOf(0x0a, -1)))
        // The interface name decides the kind: wlan gives wifi, tun gives vpn with no label,
        // tailscale0 gives vpn labelled "Tailscale", and rmnet gives cellular.
        assertEquals("wifi" to "", MmNet.kindOf("wlan0", "192.168.1.5"))
        assertEquals("vpn" to "", MmNet.kindOf("tun0", "10.8.0.2"))
        assertEquals("vpn" to "Tailscale", MmNet.kindOf("tailscale0", "100.101.1.2"))
        assertEquals("cellular" to "", MmNet.kindOf("rmnet_data0", "10.77.1.2"))
        val lan = listOf(MmNet.LocalAddr("wlan0", "192.168.1.5", "wifi", "", false))
        val me = InetAddress.getByName("192.168.1.5")
        assertEquals("", MmNet.tunnelOf(InetAddress.getByName("192.168.1.20"), me, lan, false))
        assertEquals("Tailscale", MmNet.tunnelOf(InetAddress.getByName("100.100.1.1"), me, lan, false))
        assertEquals("10.0.0.5" to 47310, MmNet.parseHostPort("calredor://10.0.0.5:47310/", 1))
        assertEquals(listOf("192.168.1.20", "example.org"), MmNet.orderHosts(listOf("example.org", "192.168.1.20"), listOf("192.168.1.5")))
    }

    @Test fun playoutDriftSplicesLoudAudioWithoutRunningOutOfScratch() {
        val p = MmPlayout(40, 500)
        val tone = ShortArray(480) { (sin(2 * PI * 300 * it / 48000) * 12000).toInt().toShort() }
        // 20 writes of 480 samples queue 200 ms, five times the 40 ms target.
        repeat(20) { p.write(tone) }
        val out = ShortArray(480)
        // The level stays far above the 40 ms target with loud audio: after the window the drift control splices.
        repeat(300) { p.read(out, 480); p.write(tone) }
        assertTrue(p.smoothOps > 0)
        if (p.trimmedMs <= 0) fail("no trim after ${p.smoothOps} splices")
    }
}
