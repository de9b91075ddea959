/*
 * Seals and opens byte ranges with AES-GCM under one key, building each 12-byte nonce from a
 * counter the caller supplies, so open needs the same counter and AAD that seal used.
 */
package com.ixvirel.calredor.link

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM 加密框。nonce = 4 字节 prefix(0) ‖ 8 字节大端 counter。
 */
class GcmBox(key: ByteArray) {
    private val k = SecretKeySpec(key, "AES")
    private val enc = Cipher.getInstance("AES/GCM/NoPadding")
    /**
     * Each direction has its own cipher object, which is reinitialised on every call; both methods
     * are synchronized because these objects hold state.
     */
    private val dec = Cipher.getInstance("AES/GCM/NoPadding")

    private fun nonce(ctr: Long): ByteArray {
        val n = ByteArray(12)
        // Counter 1 fills bytes 4 to 11 with 00 00 00 00 00 00 00 01, high byte first.
        for (i in 0 until 8) n[4 + i] = (ctr ushr ((7 - i) * 8)).toByte()
        return n
    }

    /** 返回 ciphertext‖tag。aad 取 [aadOff..aadOff+aadLen)。 */
    @Synchronized
    fun seal(ctr: Long, aad: ByteArray, aadOff: Int, aadLen: Int,
             pt: ByteArray, off: Int, len: Int): ByteArray {
        enc.init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(128, nonce(ctr)))
        enc.updateAAD(aad, aadOff, aadLen)
        return enc.doFinal(pt, off, len)
    }

    /** 输入 ciphertext‖tag；失败返回 null。 */
    @Synchronized
    fun open(ctr: Long, aad: ByteArray, aadOff: Int, aadLen: Int,
             ct: ByteArray, off: Int, len: Int): ByteArray? = try {
        dec.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, nonce(ctr)))
        dec.updateAAD(aad, aadOff, aadLen)
        dec.doFinal(ct, off, len)
    } catch (e: GeneralSecurityException) { null }
}
