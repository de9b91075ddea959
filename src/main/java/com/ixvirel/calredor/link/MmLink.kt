/*
 * Holds the protocol-wide constants used across the link code. These are the frame and session
 * message codes, the UDP packet types, the audio parameters, the capability bits, the error codes
 * and the timing values.
 */
package com.ixvirel.calredor.link

/**
 * CalreDor Link — 设备到设备的实时音频线（协议 v1）。
 *
 * TCP 承载控制与 UDP 不通时的音频回退；UDP 可用时音频走 UDP。
 */
object MmLink {
    val MAGIC = "MMLK".toByteArray(Charsets.US_ASCII)
    const val VERSION = 1
    const val MIN_VERSION = 1

    // ---- 帧类型
    const val T_HELLO = 1
    const val T_PAKE = 2
    const val T_CONFIRM = 3
    const val T_SEALED = 0x10
    const val T_PLAIN_AUDIO = 0x11
    const val T_ERROR = 0x7F

    // ---- 会话消息类型
    const val M_CAPS = 0x20
    /**
     * Session message codes run from 0x20 to 0x29. None of them overlaps a frame type code above,
     * which are 1 to 3, 0x10, 0x11 and 0x7F.
     */
    const val M_PING = 0x21
    const val M_PONG = 0x22
    const val M_STATS = 0x23
    const val M_BYE = 0x24
    const val M_AUDIO = 0x25 // TCP 回退音频帧
    const val M_UDP_OK = 0x26
    const val M_VC = 0x27
    const val M_VC_MARK = 0x28
    const val M_VC_VP = 0x29

    // ---- UDP 包类型
    const val U_AUDIO = 0x01
    const val U_PROBE = 0x02
    const val U_PROBE_ACK = 0x03
    const val U_AUDIO_PLAIN = 0x04
    val UDP_MAGIC = byteArrayOf(0x4D, 0x41) // "MA"

    // ---- 音频参数
    const val SR = 48000
    const val FRAME = 480 // 10ms
    const val CODEC_PCM16 = 0
    const val CODEC_OPUS = 1

    // ---- caps bit
    const val CAP_SEND = 0b0001
    /**
     * Each capability is a single distinct bit, so values combine with or and are tested with and.
     * CAP_OPUS is bit 2 and CAP_PCM is bit 3, which places them between CAP_RECV and CAP_PREF_RX
     * in bit order.
     */
    const val CAP_RECV = 0b0010
    const val CAP_PREF_RX = 0b1_0000
    const val CAP_VC_NODE = 0b10_0000
    const val CAP_VC_REQ = 0b0100_0000
    const val CAP_OPUS = 0b0100
    const val CAP_PCM = 0b0000_1000 // b3
    const val CAP_PLAIN = 0b1000_0000 // b7
    const val CAP_MON_REQ = 0b1_0000_0000 // b8
    const val CAP_MON = 0b10_0000_0000 // b9

    /**
     * At 24000 this is half of the default opusBitrate of 48000 in MmLinkConfig.
     */
    const val MON_BITRATE = 24_000

    // ---- 错误码
    const val E_VERSION = 1
    const val E_BAD_CODE = 2
    const val E_BUSY = 3
    const val E_PROTOCOL = 4

    const val AF_MON = 1
    const val TAG = 16
    const val UDP_HDR = 12
    const val MAX_UDP_DATAGRAM = 1200

    /**
     * 65535 is the largest value an unsigned 16-bit field can hold.
     */
    const val MAX_FRAME = 65535

    const val UDP_AUDIO_HDR = 24

    // ---- 约定
    const val DEFAULT_PORT = 47310
    /**
     * Both timings are in milliseconds and held as Long. The dead timeout of 3500 is longer than
     * the fallback timeout of 1500.
     */
    const val UDP_DEAD_MS = 3500L
    const val UDP_FALLBACK_MS = 1500L

    // ---- mDNS
    const val MDNS_TYPE = "_calredor._tcp"
}
