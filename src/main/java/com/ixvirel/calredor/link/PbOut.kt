/*
 * Builds protobuf-encoded bytes in a growable array. Each field writer emits a tag and then the
 * value, and zero values are skipped as proto3 defaults. A nested message is encoded into its own
 * PbOut first, so its length is known before its bytes are copied in.
 */
package com.ixvirel.calredor.link

/** 自增长写缓冲：varint / 字段标签 / 长度前缀。 */
internal class PbOut {
    private var buf = ByteArray(64)
    var size = 0
        private set

    private fun ensure(n: Int) {
        // Growth at least doubles the array, so repeated small writes stay amortised constant.
        if (size + n > buf.size) buf = buf.copyOf(maxOf(buf.size shl 1, size + n))
    }
    fun raw(b: Int) { ensure(1); buf[size++] = b.toByte() }

    fun varint(v0: Long) {
        // Ten bytes is the longest varint. Negative values reach it because their sign bits fill
        // all 64 bits.
        ensure(10)
        var v = v0
        while (true) {
            if (v and 0x7FL.inv() == 0L) { buf[size++] = v.toByte(); return }
            buf[size++] = ((v and 0x7F) or 0x80).toByte()
            v = v ushr 7
        }
    }

    /**
     * Field 3 with wire type 2 gives the tag (3 shl 3) or 2 = 26.
     */
    private fun tag(field: Int, wt: Int) = varint(((field shl 3) or wt).toLong())

    /** proto3 零值省略。 */
    fun int32(field: Int, v: Int) { if (v != 0) { tag(field, 0); varint(v.toLong()) } }
    fun int64(field: Int, v: Long) { if (v != 0L) { tag(field, 0); varint(v) } }
    fun float(field: Int, v: Float) {
        if (v == 0f) return
        tag(field, 5)
        val bits = v.toBits()
        ensure(4)
        for (i in 0 until 4) buf[size++] = (bits ushr (8 * i)).toByte()
    }

    /** bytes/string → 长度前缀字段；零长度省略。 */
    fun bytes(field: Int, v: ByteArray, off: Int = 0, len: Int = v.size) {
        if (len <= 0) return
        tag(field, 2); varint(len.toLong()); ensure(len)
        System.arraycopy(v, off, buf, size, len); size += len
    }
    fun string(field: Int, v: String) = bytes(field, v.toByteArray())
    fun msg(field: Int, build: PbOut.() -> Unit) = msg(field, PbOut().apply(build))
    fun msg(field: Int, m: PbOut) { tag(field, 2); varint(m.size.toLong()); ensure(m.size); System.arraycopy(m.buf, 0, buf, size, m.size); size += m.size }

    fun toBytes(): ByteArray = buf.copyOf(size)
}
