/*
 * Gives each side its own send and receive keys for the control and audio channels.
 */
package com.ixvirel.calredor.link

/**
 * 会话密钥：ke 与双方 nonce（nonceC + nonceS）经 HKDF 派生 64B，
 * 分 4 个 16B 各套一个 [GcmBox]。
 */
class MmKeys(
        val txCtrl: GcmBox,
        val rxCtrl: GcmBox,
        val txAudio: GcmBox,
        val rxAudio: GcmBox
) {
    companion object {
        fun derive(ke: ByteArray, nonceC: ByteArray, nonceS: ByteArray, isClient: Boolean): MmKeys {
            val okm = MmCrypto.hkdf(ke, nonceC + nonceS, "CalreDor Link v1 keys".toByteArray(), 64)
            val c2sCtrl = GcmBox(okm.copyOfRange(0, 16))
            val s2cCtrl = GcmBox(okm.copyOfRange(16, 32))
            val c2sAudio = GcmBox(okm.copyOfRange(32, 48))
            val s2cAudio = GcmBox(okm.copyOfRange(48, 64))
            // The client sends with the client-to-server slices and the server swaps them, so each
            // side's tx box uses the same key as the peer's rx box.
            return if (isClient) {
                MmKeys(c2sCtrl, s2cCtrl, c2sAudio, s2cAudio)
            } else {
                MmKeys(s2cCtrl, c2sCtrl, s2cAudio, c2sAudio)
            }
        }
    }
}
