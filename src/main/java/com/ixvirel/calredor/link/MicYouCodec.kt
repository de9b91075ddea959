package com.ixvirel.calredor.link

/**
 * MicYou wire format: 8-byte big-endian header (magic + length) followed by a protobuf body.
 *
 *   TCP: [TCP magic 4B BE]   [length 4B BE] [ProtoWrapper]
 *   UDP: [audio magic 4B BE] [length 4B BE] [body]
 *
 * UDP magic = 1298752341 (0x4D696355), TCP magic = 1298752345 (0x4D696359).
 */
object MicYouCodec {

  /**
   * Encodes one audio message: ProtoWrapper field 1 holds the packet, whose field 2 is the
   * AudioPacket with `buffer = pcm[off, off+len)`.
   */
  fun audio(
    seq: Int, pcm: ByteArray, off: Int, len: Int, sessionId: Long, timestamp: Long,
    sampleRate: Int = MicYou.SR, channels: Int = 1,
    format: Int = MicYou.FMT_PCM16, codec: Int = MicYou.CODEC_PCM,   // format 2 = PCM s16le, codec 0 = PCM
  ): ByteArray {
    val ap = PbOut().apply {
      bytes(1, pcm, off, len)                      // buffer = 1
      int32(2, sampleRate)                         // sample_rate = 2
      int32(3, channels)                           // channels = 3
      int32(4, format)                             // format = 4
      int32(5, codec)                              // codec_type = 5
    }
    // sequence = 1, audio = 2, timestamp = 3, session_id = 6
    val wrapped = PbOut().apply {
      int32(1, seq)
      msg(2, ap)
      int64(3, timestamp)
      int64(6, sessionId)
    }
    // The audio message is nested twice: AudioPacket inside the sequenced message, then inside
    // ProtoWrapper field 1.
    return PbOut().apply { msg(1, wrapped) }.toBytes()   // ProtoWrapper.audio = 1
  }

  /** PCM16 samples → little-endian bytes, then encoded by [audio] with its default format settings. */
  fun audioPcm16(
    seq: Int, s: ShortArray, off: Int, n: Int, sessionId: Long, timestamp: Long,
  ): ByteArray {
    val b = ByteArray(n * 2)
    // Low byte first, then high byte, so -2 becomes FE FF. The caller must keep off + n within s.
    for (i in 0 until n) { val v = s[off + i].toInt(); b[i * 2] = v.toByte(); b[i * 2 + 1] = (v shr 8).toByte() }
    return audio(seq, b, 0, b.size, sessionId, timestamp)
  }

  /** ProtoWrapper.connect (= 2): session_id(1) + platform(2) + transport(3). */
  fun connect(sessionId: Long, platform: String, transport: String): ByteArray =
    PbOut().apply {
      int64(1, sessionId)                          // session_id = 1
      string(2, platform)                          // platform = 2
      string(3, transport)                         // transport = 3
    }.let { body -> PbOut().apply { msg(2, body) }.toBytes() }   // ProtoWrapper.connect = 2

  /** ProtoWrapper.ping = 5 (time in field 1). */
  fun ping(ts: Long): ByteArray =
    PbOut().apply { msg(5) { int64(1, ts) } }.toBytes()

  /** ProtoWrapper.pong = 6 (time in field 1). */
  fun pong(ts: Long): ByteArray =
    PbOut().apply { msg(6) { int64(1, ts) } }.toBytes()

  /**
   * ProtoWrapper.stats = 8: rtt_ms(1), jitter_ms float(2),
   * packet_loss float(3), latency_ms(4).
   */
  fun stats(rttMs: Int, jitterMs: Float, packetLoss: Float, latencyMs: Int): ByteArray =
    PbOut().apply {
      msg(8) {
        int32(1, rttMs)
        float(2, jitterMs)
        float(3, packetLoss)
        int32(4, latencyMs)
      }
    }.toBytes()

  // --- MicYou frame headers: TCP/UDP are 8-byte BIG-ENDIAN magic prefixes, not LE ---
  private fun be32(dst: ByteArray, at: Int, v: Int) {
    dst[at] = (v ushr 24).toByte(); dst[at + 1] = (v ushr 16).toByte()
    dst[at + 2] = (v ushr 8).toByte(); dst[at + 3] = v.toByte()
  }
  /**
   * Each byte is masked because Kotlin Byte is signed; 0x80 would otherwise spread ones into the
   * upper bits.
   */
  fun rdBe32(b: ByteArray, at: Int): Int =
    ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or
      ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF)

  /** TCP frame: [TCP magic 4B BE][length 4B BE][payload]. */
  fun tcpFrame(payload: ByteArray): ByteArray =
    ByteArray(8 + payload.size).also { be32(it, 0, MicYou.PACKET_MAGIC); be32(it, 4, payload.size); System.arraycopy(payload, 0, it, 8, payload.size) }

  /** UDP datagram: [audio magic 4B BE][length 4B BE][payload]. */
  fun udpDatagram(payload: ByteArray): ByteArray =
    ByteArray(8 + payload.size).also { be32(it, 0, MicYou.UDP_PACKET_MAGIC); be32(it, 4, payload.size); System.arraycopy(payload, 0, it, 8, payload.size) }

  /**
   * Parses an 8-byte TCP header and returns the body length.
   * Throws on a wrong magic or a length outside 0..1 MiB.
   */
  fun tcpHeaderLen(h: ByteArray): Int {
    // Check the magic before trusting the length word, so a stream that lost sync fails here
    // instead of being read as a huge body.
    if (rdBe32(h, 0) != MicYou.PACKET_MAGIC) throw PbFormatException("TCP 帧魔数不对")
    val n = rdBe32(h, 4)
    // A length with the top bit set reads as negative. The cap of MAX_CONTROL_PAYLOAD (1,048,576) bounds what
    // a caller allocates before reading the body.
    if (n < 0 || n > MicYou.MAX_CONTROL_PAYLOAD) throw PbFormatException("TCP 帧长度不合法：$n")
    return n
  }

  /**
   * UDP: verify the audio magic + length, return body offset/len; null on mismatch.
   * The caller decodes `d[off, off+len)`.
   */
  fun udpPayload(d: ByteArray, len: Int): IntArray? {
    // len is the received byte count; d may be a larger reused buffer. A datagram shorter than the
    // 8-byte header is rejected before any read.
    if (len < 8 || rdBe32(d, 0) != MicYou.UDP_PACKET_MAGIC) return null
    val n = rdBe32(d, 4)
    // A truncated body (8 + n > len) is rejected. Bytes past 8 + n are ignored, and bodies over
    // 65536 bytes are refused.
    return if (n < 0 || n > MicYou.MAX_AUDIO_BUFFER || 8 + n > len) null else intArrayOf(8, n)
  }

  /** Decode a ProtoWrapper body (header already stripped); unknown fields are skipped. */
  fun decode(b: ByteArray, off: Int = 0, len: Int = b.size - off): Wrapper {
    val r = PbIn(b, off, off + len)
    var audio: AudioPkt? = null; var connect: ConnectMsg? = null
    var pingP: Long? = null; var pongP: Long? = null; var stats: StatsMsg? = null
    var hb = false             // set when field 3 (heartbeat) was seen; its content is ignored
    while (r.more()) {
      // The tag varint is cut to Int. The low 3 bits are the wire type and the rest is the field
      // number, so tag 0x0A is field 1, LEN.
      val t = r.varint().toInt(); val fn = t ushr 3; val wt = t and 7
      if (fn == 0) throw PbFormatException("字段号 0")   // illegal wire tag
      when {
        // If a field repeats, the last occurrence wins. A known field number with an unexpected
        // wire type falls through to skip.
        wt == PbIn.LEN && fn == 1 -> audio = decodeOrdered(r.lenDelim())
        wt == PbIn.LEN && fn == 2 -> connect = decodeConnect(r.lenDelim())
        wt == PbIn.LEN && fn == 3 -> { r.lenDelim(); hb = true }       // heartbeat: consume and ignore
        wt == PbIn.LEN && fn == 5 -> pingP = decodeTs(r.lenDelim())     // ping = 5
        wt == PbIn.LEN && fn == 6 -> pongP = decodeTs(r.lenDelim())     // pong = 6
        wt == PbIn.LEN && fn == 8 -> stats = decodeStats(r.lenDelim())  // stats = 8
        else -> r.skip(wt)   // unknown field: skip with the real wire type
      }
    }
    // Several fields can be set at once. An empty body yields all nulls and hb false.
    return Wrapper(audio, connect, pingP, pongP, stats, hb)
  }

  /** Ping/Pong: field 1 = time (Varint). */
  private fun decodeTs(r: PbIn): Long {
    var v = 0L
    while (r.more()) { val t = r.varint().toInt(); val fn = t ushr 3; val wt = t and 7
      if (fn == 0) throw PbFormatException("字段号 0")
      when { wt == PbIn.VARINT && fn == 1 -> v = r.varint(); else -> r.skip(wt) }
    }
    // An absent time field yields 0.
    return v
  }

  private fun decodeConnect(r: PbIn): ConnectMsg {
    var sid = 0L; var platform = ""; var transport = ""
    while (r.more()) {
      val t = r.varint().toInt(); val fn = t ushr 3; val wt = t and 7
      if (fn == 0) throw PbFormatException("字段号 0")
      when {
        wt == PbIn.VARINT && fn == 1 -> sid = r.varint()
        wt == PbIn.LEN && fn == 2 -> platform = r.bytes().toString(Charsets.UTF_8)   // strings are UTF-8
        wt == PbIn.LEN && fn == 3 -> transport = r.bytes().toString(Charsets.UTF_8)
        else -> r.skip(wt)
      }
    }
    return ConnectMsg(sid, platform, transport)
  }

  /** StatsMessage: rtt_ms(1) Varint, jitter_ms(2)/packet_loss(3) float fixed32, latency_ms(4) Varint. */
  private fun decodeStats(r: PbIn): StatsMsg {
    var rtt = 0; var jit = 0f; var loss = 0f; var lat = 0
    while (r.more()) {
      val t = r.varint().toInt(); val fn = t ushr 3; val wt = t and 7
      if (fn == 0) throw PbFormatException("字段号 0")
      when {
        wt == PbIn.VARINT && fn == 1 -> rtt = r.varint().toInt()
        wt == PbIn.I32 && fn == 2 -> jit = Float.fromBits(r.fixed32())
        wt == PbIn.I32 && fn == 3 -> loss = Float.fromBits(r.fixed32())
        wt == PbIn.VARINT && fn == 4 -> lat = r.varint().toInt()
        else -> r.skip(wt)
      }
    }
    return StatsMsg(rtt, jit, loss, lat)
  }

  /**
   * Audio message: 1 sequence, 2 AudioPacket (1 buffer, 2 sample rate, 3 channels, 4 format, 5 codec),
   * 3 timestamp, 4 bytes (flag: non-empty), 6 session_id.
   */
  private fun decodeOrdered(r: PbIn): AudioPkt {
    // Absent fields stay zero, so a packet without a sample rate or channels fails valid.
    var seq = 0; var buf = ByteArray(0); var sr = 0; var ch = 0; var fmt = 0; var codec = 0; var keepalive = false
    var ts = 0L; var sid = 0L
    while (r.more()) {
      val t = r.varint().toInt(); val fn = t ushr 3; val wt = t and 7
      if (fn == 0) throw PbFormatException("字段号 0")
      when {
        wt == PbIn.VARINT && fn == 1 -> seq = r.varint().toInt()
        wt == PbIn.LEN && fn == 2 -> {                   // nested AudioPacket
          val ap = r.lenDelim()
          while (ap.more()) {
            val at = ap.varint().toInt(); val af = at ushr 3; val aw = at and 7
            if (af == 0) throw PbFormatException("字段号 0")
            when {
              aw == PbIn.LEN && af == 1 -> buf = ap.bytes()        // buffer = 1
              aw == PbIn.VARINT && af == 2 -> sr = ap.varint().toInt()
              aw == PbIn.VARINT && af == 3 -> ch = ap.varint().toInt()
              aw == PbIn.VARINT && af == 4 -> fmt = ap.varint().toInt()
              aw == PbIn.VARINT && af == 5 -> codec = ap.varint().toInt()  // codec_type
              else -> ap.skip(aw)
            }
          }
        }
        wt == PbIn.VARINT && fn == 3 -> ts = r.varint()     // timestamp = 3
        // Only a non-empty field 4 sets the flag.
        wt == PbIn.LEN && fn == 4 -> keepalive = r.bytes().isNotEmpty()
        wt == PbIn.VARINT && fn == 6 -> sid = r.varint()    // session_id = 6
        else -> r.skip(wt)
      }
    }
    return AudioPkt(seq, buf, sr, ch, fmt, codec, ts, sid, keepalive)
  }

  /**
   * Is AudioPacket playable: sample rate / channels / format / codec / buffer length.
   * valid: sr in 8000..192000, ch in 1..2, bufLen >= 1, bufLen <= 64KB.
   * Codec 1 is accepted after these checks; the PCM path additionally requires a supported
   * format (2 = s16, 3 = u8, 4 = fp32, 6 = s24) and bufLen % (bytesPerSample * ch) == 0.
   */
  fun valid(a: AudioPkt): Boolean {
    if (a.channels !in 1..2) return false
    if (a.sampleRate !in 8000..192_000) return false
    if (a.buffer.isEmpty() || a.buffer.size > MicYou.MAX_AUDIO_BUFFER) return false
    // Codec 1 bypasses the format and frame-alignment checks below.
    if (a.codec == MicYou.CODEC_OPUS) return true
    val bps = when (a.format) {
      MicYou.FMT_PCM8 -> 1; MicYou.FMT_PCM16 -> 2; MicYou.FMT_PCM24 -> 3
      MicYou.FMT_FLOAT -> 4; else -> return false
    }
    // s16 stereo has 4-byte frames, so a 4098-byte buffer is rejected.
    return a.buffer.size % (bps * a.channels) == 0   // integer frames
  }

  /**
   * s16 mono 48k — only the codec 0 (PCM) path; other codecs return null.
   * Channels are first mixed down, then resampled to 48 kHz; s16/48k/mono short-circuits.
   * Resampling is linear interpolation.
   */
  fun toMono48k(a: AudioPkt): ShortArray? {
    // valid accepts codec 1, but this path still returns null for it.
    if (a.codec != MicYou.CODEC_PCM) return null
    val bps = when (a.format) { MicYou.FMT_PCM8 -> 1; MicYou.FMT_PCM16 -> 2; MicYou.FMT_PCM24 -> 3
      MicYou.FMT_FLOAT -> 4; else -> return null }
    // Channels are clamped to 1, so a zero count cannot divide by zero even if valid was skipped.
    val ch = a.channels.coerceAtLeast(1); val buf = a.buffer
    // A trailing partial frame is dropped.
    val inFrames = buf.size / (bps * ch)
    if (a.format == MicYou.FMT_PCM16 && ch == 1 && a.sampleRate == MicYou.SR) {   // hot-path short-circuit
      // The high byte is left unmasked, so its sign extension carries the sign: bytes 00 80 give
      // -32768.
      return ShortArray(inFrames) { i ->
        ((buf[i * 2].toInt() and 0xFF) or (buf[i * 2 + 1].toInt() shl 8)).toShort()
      }
    }
    // → float mono
    var mono = FloatArray(inFrames)
    for (i in 0 until inFrames) {
      var sum = 0f
      for (c in 0 until ch) {
        val off = (i * ch + c) * bps
        val v = when (a.format) {
          // 128 is silence, 0 maps to -1.0 and 255 to about 0.992.
          MicYou.FMT_PCM8 -> ((buf[off].toInt() and 0xFF) - 128) / 128f                // u8
          MicYou.FMT_PCM16 -> (((buf[off].toInt() and 0xFF) or (buf[off + 1].toInt() shl 8))
            .toShort().toInt()) / 32768f                                  // s16
          MicYou.FMT_FLOAT -> {                                                          // LE fp32
            val raw = (buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8) or
              ((buf[off + 2].toInt() and 0xFF) shl 16) or (buf[off + 3].toInt() shl 24)
            val f = Float.fromBits(raw); if (f.isFinite()) f else 0f      // filter NaN/Inf
          }
          else -> (((buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8)
            or (buf[off + 2].toInt() shl 16)) ).toFloat() / 8_388_608f     // s24, sign-extended
        }
        sum += v
      }
      // Averaging rather than summing keeps stereo within range.
      mono[i] = sum / ch
    }
    // resample → 48k (linear)
    if (a.sampleRate != MicYou.SR && mono.isNotEmpty()) {
      // Long math is needed because 65536 frames × 48000 overflows Int. For example, 441 frames at
      // 44.1 kHz give 480, and 1 frame at 96 kHz gives 0, which becomes 1.
      val outLen = (mono.size.toLong() * MicYou.SR / a.sampleRate).toInt().coerceAtLeast(1)
      val ratio = a.sampleRate / MicYou.SR.toDouble()
      val res = FloatArray(outLen)
      for (j in 0 until outLen) {
        // For 44.1 kHz the ratio is 0.91875. The index is clamped so the tail repeats the last
        // sample instead of reading past the end.
        val pos = j * ratio; val k = pos.toInt().coerceAtMost(mono.size - 1)
        val k1 = (k + 1).coerceAtMost(mono.size - 1); val fr = (pos - k).toFloat()
        res[j] = mono[k] * (1 - fr) + mono[k1] * fr
      }
      mono = res
    }
    // A full-scale +1.0 would map to 32768, which is why the value is clamped to the s16 range.
    return ShortArray(mono.size) { (mono[it] * 32768f).toInt().coerceIn(-32768, 32767).toShort() }
  }
}
