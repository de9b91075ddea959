/*
 * Holds the local device identity and codec preferences, and builds the capability set advertised
 * to peers.
 */
package com.ixvirel.calredor.link

/**
 * 连接配置。[intent] 为意图掩码，与 [extraCaps] 及固定能力位合成本端能力 [caps]。
 */
class MmLinkConfig(
    val deviceId: ByteArray,
    val name: String,
    val platform: String,
    val intent: Int,
    val preferCodec: Int = MmLink.CODEC_OPUS,
    val opusBitrate: Int = 48000,
    val followPeerCodec: Boolean = true,
    val plainInTunnel: Boolean = false,
    /** 附加能力位，并入 [caps]。 */
    val extraCaps: Int = 0,
) {
    val caps: MmCaps get() = capsFor(intent)

    /**
     * PREF_RX, PCM and OPUS are set for any intent. For example, intent CAP_SEND (1) yields 0x1D
     * before extraCaps are added.
     */
    fun capsFor(intent: Int) =
        MmCaps(extraCaps or (intent or MmLink.CAP_PREF_RX or MmLink.CAP_PCM or MmLink.CAP_OPUS), preferCodec, opusBitrate)
}
