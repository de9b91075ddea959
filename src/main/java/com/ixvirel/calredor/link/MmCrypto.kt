/*
 * Wraps JCA SHA-256 and HmacSHA256 in small helpers. hkdf is built on hmac, and pairingW chains
 * hkdf to map a pairing code to a scalar in [0, n) of P-256.
 */
package com.ixvirel.calredor.link

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Link v1 密码学工具：SHA-256、HMAC-SHA256、HKDF、常量时间比较与配对码派生。
 */
internal object MmCrypto {
    private val rnd = SecureRandom()
    fun random(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
    fun sha256(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").let { d -> parts.forEach { d.update(it) }; d.digest() }
    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            parts.forEach { update(it) }
            doFinal()
        }

    // RFC 5869 HKDF-SHA256。
    fun hkdf(ikm: ByteArray, salt: ByteArray?, info: ByteArray, len: Int): ByteArray {
        // A null or empty salt becomes 32 zero bytes, which is the SHA-256 output length.
        val prk = hmac(if (salt == null || salt.isEmpty()) ByteArray(32) else salt, ikm)
        val out = ByteArray(len)
        var t = ByteArray(0); var pos = 0; var i = 1
        // Expand step: T(i)=HMAC(prk, T(i-1)|info|i), starting from an empty T. The 64-byte
        // request takes two full 32-byte blocks, and other lengths truncate the last block.
        while (pos < len) { t = hmac(prk, t, info, byteArrayOf(i.toByte())); val n = minOf(t.size, len - pos); System.arraycopy(t, 0, out, pos, n); pos += n; i++ }
        return out
    }

    fun ctEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    // ── 配对码派生 pairing_w ──
    // HKDF-SHA256（ikm=码中数字，盐="CalreDor Link v1 pairing"，info="w"）→ 64B big-endian → mod P-256 order。
    fun pairingW(code: String): BigInteger {
        // Non-digits are dropped, so "123 456" and "123456" give the same w.
        val ikm = code.filter { it.isDigit() }.toByteArray(Charsets.US_ASCII)
        val okm = hkdf(ikm, "CalreDor Link v1 pairing".toByteArray(Charsets.UTF_8), "w".toByteArray(Charsets.UTF_8), 64)
        return BigInteger(1, okm).mod(P256.n)
    }
    /** 6 位十进制配对码（不足补前导 0）。 */
    fun newPairingCode(): String = rnd.nextInt(1_000_000).toString().padStart(6, '0')
}
