/*
 * Reads a subset of the protobuf wire format through one cursor over a window of a shared byte
 * array. lenDelim returns child readers over the same array, so nested messages are parsed without
 * copying. fields runs the tag loop. Overruns and unknown wire types raise PbFormatException.
 */
package com.ixvirel.calredor.link

/**
 * proto3 子集解码器：在 [data] 的 [pos, end) 窗口内读取。
 */
class PbIn(private val data: ByteArray, private var pos: Int = 0, private val end: Int = data.size) {
    fun more(): Boolean = pos < end

    fun varint(): Long {
        var r = 0L
        var s = 0
        while (true) {
            if (pos >= end) throw PbFormatException("varint 截断")
            val b = data[pos++].toInt() and 0xFF
            // Each byte adds 7 bits, low group first, so the bytes 0x96 0x01 give 0x16 or (1 shl
            // 7) = 150.
            r = r or ((b and 0x7F).toLong() shl s)
            if (b and 0x80 == 0) return r
            s += 7
            if (s > 63) throw PbFormatException("varint 过长")
        }
    }

    fun fixed32(): Int {
        if (pos + 4 > end) throw PbFormatException("fixed32 截断")
        var r = 0
        for (i in 0 until 4) r = r or ((data[pos++].toInt() and 0xFF) shl (8 * i))
        return r
    }

    /** 长度前缀字段：返回该字段的子解码器（零拷贝窗口）。 */
    fun lenDelim(): PbIn {
        val len = varint()
        // The comparison is done in Long, so a huge declared length cannot wrap into an in-range
        // Int.
        if (len < 0 || pos + len > end) throw PbFormatException("长度越界")
        val sub = PbIn(data, pos, (pos + len).toInt())
        pos += len.toInt()
        return sub
    }

    fun bytes(): ByteArray {
        val len = varint()
        if (len < 0 || pos + len > end) throw PbFormatException("长度越界")
        val b = data.copyOfRange(pos, (pos + len).toInt())
        pos += len.toInt()
        return b
    }

    fun skip(wt: Int) {
        when (wt) {
            0 -> varint()
            1 -> { if (pos + 8 > end) throw PbFormatException("fixed64 截断"); pos += 8 }
            2 -> lenDelim()
            5 -> fixed32()
            else -> throw PbFormatException("不支持的线型 $wt")
        }
    }

    /** 消息级循环：on(field, wt) 返回 true 表示已消费，否则自动 skip。 */
    inline fun fields(on: (field: Int, wt: Int) -> Boolean) {
        while (more()) {
            val key = varint().toInt()
            // The key 0x1A splits into field 3 and wire type 2.
            val field = key ushr 3
            val wt = key and 7
            if (field == 0) throw PbFormatException("字段号 0")
            if (!on(field, wt)) skip(wt)
        }
    }

    /** 线型（与 [skip] 同值）。 */
    companion object { const val VARINT = 0; const val LEN = 2; const val I32 = 5 }
}
