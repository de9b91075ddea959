/*
 * Builds a big-endian message by chaining writes into an in-memory stream, in the same layout that
 * BIn reads, and toBytes then copies out everything written so far.
 */
package com.ixvirel.calredor.link

import java.io.ByteArrayOutputStream

/** 大端字节写入器。 */
class BOut {
    private val o = ByteArrayOutputStream()
    fun u8(v: Int): BOut { o.write(v and 0xFF); return this }
    fun u16(v: Int): BOut { o.write((v ushr 8) and 0xFF); o.write(v and 0xFF); return this }
    /**
     * Writes from the highest byte down, so 0x01020304 gives 01 02 03 04.
     */
    fun u32(v: Int): BOut { for (i in 3 downTo 0) o.write((v ushr (i * 8)) and 0xFF); return this }
    fun u64(v: Long): BOut { for (i in 7 downTo 0) o.write(((v ushr (i * 8)) and 0xFF).toInt()); return this }
    fun f32(v: Float): BOut = u32(java.lang.Float.floatToIntBits(v))
    fun raw(b: ByteArray, off: Int = 0, len: Int = b.size): BOut { o.write(b, off, len); return this }
    /**
     * The size must fit the one-byte prefix, or require throws IllegalArgumentException.
     */
    fun bytes8(b: ByteArray): BOut { require(b.size <= 255); u8(b.size); return raw(b) }
    /**
     * Long strings are cut to at most 255 bytes, on a character boundary, so that bytes8 never throws here.
     */
    fun str8(s: String): BOut { val by = s.toByteArray(Charsets.UTF_8); var n = 255; while (n > 0 && (by.getOrElse(n) { 0 }.toInt() and 0xC0) == 0x80) n--; return bytes8(if (by.size > 255) by.copyOf(n) else by) }
    fun toBytes(): ByteArray = o.toByteArray()
}
