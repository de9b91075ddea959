/*
 * Runs the link handshake on a connected socket as client or server and returns an MmSession. Both
 * sides exchange MmHello frames and agree on the highest common version. They then run a Spake2
 * exchange keyed by the pairing code and swap confirmation values, compared with ctEquals, before
 * deriving keys. The order is fixed: the client sends hello and PAKE first, and the server
 * verifies the client's confirm before sending its own. Any unexpected frame type, or a mismatch,
 * raises MmLinkException.
 */
package com.ixvirel.calredor.link

import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket

/**
 * 握手：交换 hello 协商版本，用配对码做 SPAKE2，
 * 互相核对确认值后派生会话密钥。
 */
object MmHandshake {

    /**
     * Both roles pass this same value to sp.finish, so it must match on both ends.
     */
    private val AAD = "CalreDor Link v1".toByteArray()

    private fun send(o: OutputStream, frame: ByteArray) {
        o.write(frame); o.flush()
    }

    private fun expect(inp: DataInputStream, type: Int): ByteArray {
        val (t, payload) = MmWire.readFrame(inp)
        // A peer error frame becomes an exception carrying the peer's code and message. If the
        // message cannot be read, a default text is used.
        if (t == MmLink.T_ERROR) {                              // 错误帧
            val r = BIn(payload)
            throw MmLinkException(r.u8(), runCatching { r.str8() }.getOrDefault("对方拒绝"))
        }
        if (t != type)
            throw MmLinkException(MmLink.E_PROTOCOL, "握手顺序不对：期望 $type 收到 $t")
        return payload
    }

    fun client(
        s: Socket, cfg: MmLinkConfig, code: String, tcpOnly: Boolean,
        listener: MmSessionListener, log: (String) -> Unit
    ): MmSession {
        val o = s.getOutputStream()
        val inp = DataInputStream(s.getInputStream())
        val hello = MmHello(
            MmLink.MIN_VERSION, MmLink.VERSION, cfg.deviceId, cfg.name, cfg.platform,
            MmCrypto.random(16)
        )
        send(o, MmWire.frame(MmLink.T_HELLO, hello.encode()))
        val peerHello = MmHello.decode(expect(inp, MmLink.T_HELLO))
        val ver = MmHello.negotiate(hello, peerHello)
        if (ver < 0) {
            // Sending the error frame is best effort: a failed write must not hide the version
            // exception thrown next.
            runCatching { send(o, MmWire.error(MmLink.E_VERSION, "版本不兼容")) }
            throw MmLinkException(
                MmLink.E_VERSION,
                "版本不兼容：本端 ${hello.minVer}–${hello.maxVer}，对方 ${peerHello.minVer}–${peerHello.maxVer}"
            )
        }

        // The client passes its own ID first and the server passes the peer's ID first. Both sides
        // therefore use the same client-then-server order, and the boolean gives the role.
        val sp = Spake2(true, hello.deviceId, peerHello.deviceId, MmCrypto.pairingW(code))
        send(o, MmWire.frame(MmLink.T_PAKE, sp.myMsg))
        val out = sp.finish(expect(inp, MmLink.T_PAKE), AAD)

        send(o, MmWire.frame(MmLink.T_CONFIRM, out.myConfirm))
        // The client checks the server's confirm only after sending its own. On a mismatch it
        // throws without sending an error frame.
        if (!MmCrypto.ctEquals(expect(inp, MmLink.T_CONFIRM), out.peerConfirm))
            throw MmLinkException(MmLink.E_BAD_CODE, "对方确认值不对（配对码不一致或中间人）")

        // Nonces are passed in client-then-server order on both sides, so both derive from the
        // same inputs.
        val keys = MmKeys.derive(out.ke, hello.nonce, peerHello.nonce, true)
        log(
            "握手成功 ${s.inetAddress.hostAddress}（本机 ${s.localAddress.hostAddress}）" +
                "对方=${peerHello.name}（${peerHello.platform}，ID ${MmNet.hex(peerHello.deviceId).take(8)}）" +
                "v$ver"
        )
        // The client takes connId from the server's hello, since only the server's hello sets it.
        return MmSession(
            s, inp, true, keys, peerHello, peerHello.connId, ver, cfg, tcpOnly,
            listener, log
        )
    }

    fun server(
        s: Socket, cfg: MmLinkConfig, code: String, connId: Int,
        listener: MmSessionListener, log: (String) -> Unit
    ): MmSession {
        val o = s.getOutputStream()
        val inp = DataInputStream(s.getInputStream())
        // The server reads the peer's hello before sending its own, so it can reject an
        // incompatible version first.
        val peerHello = MmHello.decode(expect(inp, MmLink.T_HELLO))
        val hello = MmHello(
            MmLink.MIN_VERSION, MmLink.VERSION, cfg.deviceId, cfg.name, cfg.platform,
            MmCrypto.random(16), connId = connId, needCode = true
        )
        val ver = MmHello.negotiate(peerHello, hello)
        if (ver < 0) {
            runCatching { send(o, MmWire.error(MmLink.E_VERSION, "版本不兼容")) }
            throw MmLinkException(
                MmLink.E_VERSION,
                "版本不兼容：对方 ${peerHello.minVer}–${peerHello.maxVer}"
            )
        }
        send(o, MmWire.frame(MmLink.T_HELLO, hello.encode()))

        val sp = Spake2(false, peerHello.deviceId, hello.deviceId, MmCrypto.pairingW(code))
        // The server reads the client's PAKE message before sending its own.
        val peerSpake = expect(inp, MmLink.T_PAKE)
        send(o, MmWire.frame(MmLink.T_PAKE, sp.myMsg))
        val out = sp.finish(peerSpake, AAD)

        val peerConfirm = expect(inp, MmLink.T_CONFIRM)
        // The server verifies the client's confirm first, so a peer with a wrong code never
        // receives the server's confirm value.
        if (!MmCrypto.ctEquals(peerConfirm, out.peerConfirm)) {
            runCatching { send(o, MmWire.error(MmLink.E_BAD_CODE, "配对码不对")) }
            throw MmLinkException(MmLink.E_BAD_CODE, "配对码不对")
        }
        send(o, MmWire.frame(MmLink.T_CONFIRM, out.myConfirm))

        val keys = MmKeys.derive(out.ke, peerHello.nonce, hello.nonce, false)
        log(
            "握手成功 ${s.inetAddress.hostAddress} → 本机 ${s.localAddress.hostAddress} " +
                "对方=${peerHello.name}（${peerHello.platform}，ID ${MmNet.hex(peerHello.deviceId).take(8)}）" +
                "v$ver"
        )
        // Server sessions always pass false for tcpOnly.
        return MmSession(
            s, inp, false, keys, peerHello, connId, ver, cfg, false, listener, log
        )
    }
}
