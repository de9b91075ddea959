/*
 * Fixed MicYou protocol constants: handshake strings, packet magic values, the mDNS service type
 * and default port, sample rate and frame size, sample-format and codec codes, and size caps for
 * control payloads and audio buffers.
 */
package com.ixvirel.calredor.link

/** MicYou 协议的固定常量。 */
object MicYou {
    const val HANDSHAKE_CLIENT = "MicYouCheck1"
    const val HANDSHAKE_SERVER = "MicYouCheck2"
    const val PACKET_MAGIC = 0x4D696359
    const val UDP_PACKET_MAGIC = 0x4D696355
    const val UDP_PORT_OFFSET = 1
    const val MDNS_TYPE = "_micyou._tcp"
    const val DEFAULT_PORT = 8554
    const val SR = 48000
    const val FRAME = 480
    const val UDP_MAX_DATAGRAM = 1472  // 1500(以太网) - 20(IP) - 8(UDP)
    const val FMT_PCM8 = 3
    const val FMT_PCM16 = 2
    const val FMT_PCM24 = 6
    const val FMT_FLOAT = 4
    const val CODEC_PCM = 0
    const val CODEC_OPUS = 1
    const val MAX_CONTROL_PAYLOAD = 1024 * 1024   // 控制载荷上限 1MiB
    const val MAX_AUDIO_BUFFER = 64 * 1024        // 单包音频上限
}
