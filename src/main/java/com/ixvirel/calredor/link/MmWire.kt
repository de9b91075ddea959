/*
 * Builds and parses the link's wire formats: length-prefixed TCP frames, sealed control envelopes,
 * UDP audio and heartbeat packets, and PCM sample conversion. Sealing and opening go through the
 * supplied GcmBox. The caller's counter or packet number is the nonce input, and header bytes are
 * the associated data, so changing a header field makes the open fail. Control frames are built by
 * seal and frame, read by readFrame and unwrapped by open, which also checks a ReplayWindow.
 * udpPeek classifies a datagram without decrypting it, and the udpOpen* functions decode it once
 * its type is known.
 */
package com.ixvirel.calredor.link

import java.io.DataInputStream

/** 把帧头 / SEALED / 音频 payload 的线格式拼装封装在这里。 */
object MmWire {

    /**
     * The single frame-type byte is the associated data for every sealed envelope, which binds the
     * ciphertext to that frame type.
     */
    private val AAD_SEALED = byteArrayOf(MmLink.T_SEALED.toByte())

    fun frame(type: Int, body: ByteArray): ByteArray {
        // The two-byte length counts the type byte as well as the body, so a 5-byte body is
        // written as 00 06, then the type, then the body.
        val len = body.size + 1
        if (len > MmLink.MAX_FRAME) {
            throw MmLinkException(MmLink.E_PROTOCOL, "\u5e27\u8fc7\u957f $len")
        }
        // The output is 2 length bytes, 1 type byte and the body. The length is big-endian, which
        // matches DataInputStream.readUnsignedShort in readFrame.
        return ByteArray(3 + body.size).also {
            it[0] = ((len ushr 8) and 0xFF).toByte()
            it[1] = (len and 0xFF).toByte()
            it[2] = type.toByte()
            System.arraycopy(body, 0, it, 3, body.size)
        }
    }

    /** 从 [inp] 读一整帧，返回 (type, body)。 */
    fun readFrame(inp: DataInputStream): Pair<Int, ByteArray> {
        // Blocks until the whole frame is read, and readFully throws EOFException if the stream
        // ends mid-frame. The length is read as an unsigned big-endian short, so it is at most
        // 65535.
        val len = inp.readUnsignedShort()
        // A zero length leaves no room for the type byte, so it is a protocol error rather than an
        // empty body.
        if (len < 1) throw MmLinkException(MmLink.E_PROTOCOL, "\u7a7a\u5e27")
        val type = inp.readUnsignedByte()
        val body = ByteArray(len - 1)
        inp.readFully(body)
        return type to body
    }

    /**
     * Error frames carry a one-byte code followed by the message as written by str8.
     */
    fun error(code: Int, msg: String): ByteArray =
        frame(MmLink.T_ERROR, BOut().u8(code).str8(msg).toBytes())

    // ── 控制信封（密封 ctr:8 ‖ GCM） ───────────────────────────────
    fun seal(box: GcmBox, ctr: Long, inner: ByteArray): ByteArray {
        // The counter is the nonce input, and the same counter is written in front of the
        // ciphertext so that open can recover it.
        val ct = box.seal(ctr, AAD_SEALED, 0, 1, inner, 0, inner.size)
        return frame(MmLink.T_SEALED, BOut().u64(ctr).raw(ct).toBytes())
    }

    fun open(box: GcmBox, body: ByteArray, replay: ReplayWindow): ByteArray {
        // A body must hold the 8-byte counter plus at least 16 more bytes; anything shorter is
        // rejected before decryption.
        if (body.size < 24) {
            throw MmLinkException(MmLink.E_PROTOCOL, "SEALED \u592a\u77ed")
        }
        val r = BIn(body)
        val ctr = r.u64()
        // Decrypts everything after the counter with the same one-byte associated data that seal
        // used. A null result means authentication failed.
        val msg = box.open(ctr, AAD_SEALED, 0, 1, body, 8, body.size - 8)
            ?: throw MmLinkException(MmLink.E_PROTOCOL, "\u63a7\u5236\u6d88\u606f\u8ba4\u8bc1\u5931\u8d25")
        // The replay check runs only after authentication, so only counters from authentic
        // envelopes reach the window. A counter the window refuses raises a protocol error even
        // though the message decrypted.
        if (!replay.accept(ctr)) {
            throw MmLinkException(MmLink.E_PROTOCOL, "\u63a7\u5236\u6d88\u606f\u91cd\u653e")
        }
        return msg
    }

    // ── UDP 包 ──────────────────────────────────────────────────────
    private fun udpHdr(type: Int, connId: Int, pn: Int): BOut =
        BOut().raw(MmLink.UDP_MAGIC).u8(1).u8(type).u32(connId).u32(pn)

    /** 加密音频包：hdr(12) ‖ 音频头(12) ‖ GCM(data)；前 24 字节作 AAD。 */
    fun udpAudio(box: GcmBox, connId: Int, pn: Int, a: MmAudio): ByteArray {
        // The 12-byte packet header and the 12-byte audio header together form 24 bytes of
        // associated data. As a result, seq, ts, codec, flags and samples are authenticated even
        // though they travel in clear.
        val audioHdr = udpHdr(MmLink.U_AUDIO, connId, pn)
            .u32(a.seq)
            .u32(a.ts)
            .u8(a.codec)
            .u8(a.flags)
            .u16(a.samples)
            .toBytes()
        // pn is widened as unsigned, so a pn of -1 gives the nonce input 4294967295, the same
        // value the receiver derives from those four bytes.
        val ct = box.seal(pn.toLong() and 0xFFFFFFFFL, audioHdr, 0, audioHdr.size, a.data, 0, a.data.size)
        return audioHdr + ct
    }

    /** 加密心跳：hdr(12) ‖ GCM(timeMs 8B)；hdr 作 AAD。 */
    fun udpProbe(box: GcmBox, connId: Int, pn: Int, ack: Boolean, timeMs: Long): ByteArray {
        val aad = udpHdr(if (ack) MmLink.U_PROBE_ACK else MmLink.U_PROBE, connId, pn).toBytes()
        // The timestamp is encrypted as 8 bytes, and udpOpenProbe reads them back with u64.
        val ct = box.seal(pn.toLong() and 0xFFFFFFFFL, aad, 0, aad.size, BOut().u64(timeMs).toBytes(), 0, 8)
        return aad + ct
    }

    /** 轻量：只读类型、connId 与 pn，不解密。 */
    fun udpPeek(d: ByteArray, len: Int): Triple<Int, Int, Int>? {
        // Rejects datagrams that are shorter than the header, that start with different magic
        // bytes, or whose version byte is not 1.
        if (len < MmLink.UDP_HDR || d[0] != MmLink.UDP_MAGIC[0] || d[1] != MmLink.UDP_MAGIC[1] || d[2] != 1.toByte()) {
            return null
        }
        val t = d[3].toInt() and 0xFF
        // 明文音频包至少 24 字节，其余类型带 GCM 标签，至少 28 字节
        val need = if (t == MmLink.U_AUDIO_PLAIN) MmLink.UDP_AUDIO_HDR else 28
        if (len < need) return null
        // Reading starts at offset 3, the type byte; connId follows at offset 4 and pn at offset
        // 8.
        val r = BIn(d, 3, len)
        val type = r.u8()
        val connId = r.u32()
        val pn = r.u32()
        return Triple(type, connId, pn)
    }

    /** 明文 UDP 音频包：hdr(12) ‖ 音频头(12) ‖ data —— 不加密、无 GCM tag。 */
    fun udpAudioPlain(connId: Int, pn: Int, a: MmAudio): ByteArray = udpHdr(MmLink.U_AUDIO_PLAIN, connId, pn)
        .u32(a.seq)
        .u32(a.ts)
        .u8(a.codec)
        .u8(a.flags)
        .u16(a.samples)
        .raw(a.data)
        .toBytes()

    /** 解明文音频包 → MmAudio，长度不够返回 null。 */
    fun udpOpenAudioPlain(d: ByteArray, len: Int): MmAudio? {
        // Only the first len bytes of d count; anything after len is ignored.
        if (len < MmLink.UDP_AUDIO_HDR) return null
        val r = BIn(d, MmLink.UDP_HDR, len)
        val seq = r.u32()
        val ts = r.u32()
        val codec = r.u8()
        val flags = r.u8()
        val samples = r.u16()
        // The payload runs from offset 24 up to len, so a packet of exactly 24 bytes gives empty
        // data.
        val data = d.copyOfRange(MmLink.UDP_AUDIO_HDR, len)
        return MmAudio(seq, ts, codec, flags, samples, data)
    }

    /** 把 tcpAudio 的消息体装成类型 17 的帧。 */
    fun tcpPlainAudio(a: MmAudio): ByteArray = frame(MmLink.T_PLAIN_AUDIO, tcpAudio(a))

    /** 解密音频包 → MmAudio，失败（MAC 不对 / 太短）返回 null。 */
    fun udpOpenAudio(box: GcmBox, d: ByteArray, len: Int): MmAudio? {
        val aadLen = MmLink.UDP_AUDIO_HDR
        // 40 is the 24 header bytes plus at least 16 more bytes of GCM output. Shorter packets are
        // dropped without decryption.
        if (len < 40) return null
        // Header fields are parsed before decryption but are returned only if open succeeds below.
        val r = BIn(d, MmLink.UDP_HDR, len)
        val seq = r.u32()
        val ts = r.u32()
        val codec = r.u8()
        val flags = r.u8()
        val samples = r.u16()
        // pn comes from header offsets 8 to 11, the same bytes udpAudio used as the nonce input.
        val pn = BIn(d, 8, 12).u32()
        val plain = box.open(pn.toLong() and 0xFFFFFFFFL, d, 0, aadLen, d, aadLen, len - aadLen)
            ?: return null
        return MmAudio(seq, ts, codec, flags, samples, plain)
    }

    /** 解密并校验心跳 MAC；返回其中的时间戳，校验失败返回 null。 */
    fun udpOpenProbe(box: GcmBox, d: ByteArray, len: Int): Long? {
        // The probe's 12-byte header is the associated data, and everything after it is the
        // ciphertext.
        val pn = BIn(d, 8, 12).u32()
        val aadLen = MmLink.UDP_HDR
        val plain = box.open(pn.toLong() and 0xFFFFFFFFL, d, 0, aadLen, d, aadLen, len - aadLen)
        if (plain == null) return null
        // A plaintext shorter than 8 bytes gives null rather than a partial timestamp.
        return if (plain.size >= 8) BIn(plain).u64() else null
    }

    // ── 密封控制消息体 ──────────────────────────────────────────────
    /** 音频消息体：类型字节 37 ‖ 音频头 ‖ data。 */
    fun tcpAudio(a: MmAudio): ByteArray =
        BOut().u8(MmLink.M_AUDIO).u32(a.seq).u32(a.ts).u8(a.codec).u8(a.flags).u16(a.samples).raw(a.data).toBytes()

    /**
     * The caller must already have consumed the M_AUDIO type byte that tcpAudio writes first,
     * because reading starts at seq. Everything left in the input becomes the audio data.
     */
    fun tcpAudioDecode(i: BIn): MmAudio {
        val seq = i.u32()
        val ts = i.u32()
        val codec = i.u8()
        val flags = i.u8()
        val samples = i.u16()
        return MmAudio(seq, ts, codec, flags, samples, i.rest())
    }

    // ── PCM i16 LE 字节 <-> ShortArray 转换 ─────────────────────────
    /** ShortArray → 小端字节，用于发送。 */
    fun pcmToBytes(s: ShortArray, off: Int, n: Int): ByteArray {
        // Each sample becomes two bytes, low byte first, so -2 (0xFFFE) is written as FE FF.
        val out = ByteArray(n shl 1)
        for (i in 0 until n) {
            val v = s[off + i]
            out[(i shl 1)] = (v.toInt() and 0xFF).toByte()
            out[(i shl 1) + 1] = ((v.toInt() ushr 8) and 0xFF).toByte()
        }
        return out
    }

    /** 小端字节 → ShortArray；奇数长度时忽略最后一个字节。 */
    fun bytesToPcm(b: ByteArray): ShortArray {
        val count = b.size / 2
        val out = ShortArray(count)
        for (i in 0 until count) {
            val j = i shl 1
            // The low byte is masked to 0..255 while the high byte keeps its sign, so FE FF
            // decodes back to -2. A 3-byte input gives one sample.
            out[i] = ((b[j].toInt() and 0xFF) or (b[j + 1].toInt() shl 8)).toShort()
        }
        return out
    }
}
