/*
 * Reads big-endian numbers and one-byte-length-prefixed bytes or UTF-8 strings from b between p
 * and end, advancing p with each read.
 */
package com.ixvirel.calredor.link

/** 大端字节游标读取器。 */
class BIn(private val b: ByteArray, var p: Int = 0, private val end: Int = b.size) {
    /**
     * Any read past end fails with E_PROTOCOL, even when b itself holds more bytes.
     */
    private fun need(n: Int) { if (p + n > end) throw MmLinkException(MmLink.E_PROTOCOL, "消息截断") }
    fun left(): Int = end - p
    fun u8(): Int { need(1); return b[p++].toInt() and 0xFF }
    fun u16(): Int { need(2); return ((b[p++].toInt() and 0xFF) shl 8) or (b[p++].toInt() and 0xFF) }
    /**
     * Returns a signed Int, so the bytes FF FF FF FF give -1.
     */
    fun u32(): Int {
        need(4)
        var v = 0
        repeat(4) { v = (v shl 8) or (b[p++].toInt() and 0xFF) }
        return v
    }
    fun u64(): Long {
        need(8)
        var v = 0L
        repeat(8) { v = (v shl 8) or (b[p++].toLong() and 0xFF) }
        return v
    }
    fun f32(): Float = java.lang.Float.intBitsToFloat(u32())
    fun raw(n: Int): ByteArray { need(n); val r = b.copyOfRange(p, p + n); p += n; return r }
    fun bytes8(): ByteArray = raw(u8())
    fun str8(): String = bytes8().toString(Charsets.UTF_8)
    fun rest(): ByteArray = raw(left())
}
