package com.ixvirel.calredor

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object ModelCheck {
    /**
     * Shallow structural check. ONNX = protobuf ModelProto: parse its top layer, then the
     * direct fields of the graph. A cut file leaves a cut varint or length-delimited field,
     * and this catches it.
     * Returns a failure reason, or null if the file looks intact.
     */
    fun onnxProblem(f: File): String? {
        return try {
            val len = f.length()
            when {
                len < 1024 -> "文件太小（${len} 字节）"
                len > Int.MAX_VALUE -> null // too large to map as one buffer; not checked
                else -> {
                    // The mapped buffer stays valid after the channel is closed, so it can be read
                    // outside use{}.
                    val b = RandomAccessFile(f, "r").use { raf ->
                        raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, len)
                    }
                    // find the bytes of ModelProto field 7 (graph) from the top-level walk
                    var graph: IntArray? = null
                    // If field 7 repeats, the last one wins. A broken top layer returns before the
                    // graph is walked.
                    walk(b, 0, len.toInt()) { fn, wt, a, c ->
                        if (fn == 7 && wt == 2) graph = intArrayOf(a, c)
                    }?.let { return it }
                    val g = graph ?: return "没有计算图（不是 ONNX 模型）"
                    // walk the graph's direct fields: a cut model dies inside here.
                    walk(b, g[0], g[1]) { _, _, _, _ -> }?.let { return "计算图" + it }
                    null
                }
            }
        } catch (t: Throwable) {
            "读取失败：${t.message}"
        }
    }

    /** Walk protobuf wire-format fields in b[from, to); returns the failure reason or null.
     *  cb(fieldNum, wireType, start, end) fires per field; for a varint field start == end. */
    private fun walk(b: ByteBuffer, from: Int, to: Int, cb: (Int, Int, Int, Int) -> Unit): String? {
        var i = from
        // Reads at most 10 bytes (shift 0 to 63). It returns null if bytes run out or no byte
        // below 0x80 ends the value.
        fun varint(): Long? {
            var r = 0L
            var shift = 0
            while (i < to && shift <= 63) {
                val v = b.get(i++).toInt() and 0xFF
                r = r or (v.toLong() and 0x7F shl shift)
                if (v < 0x80) return r
                shift += 7
            }
            return null
        }
        while (i < to) {
            val s = i
            val key = varint() ?: return "在 $s 处截断"
            // Example: key 0x3A = 58 gives field 7 and wire type 2, the graph.
            val fn = (key ushr 3).toInt()
            val wt = (key and 7).toInt()
            if (fn <= 0) return "在 $s 处字段号无效"
            // Only wire types 0, 1, 2 and 5 are accepted, so group types 3 and 4 count as invalid.
            when (wt) {
                0 -> { varint() ?: return "在 $s 处截断"; cb(fn, wt, i, i) }            // varint
                1 -> { if (i + 8 > to) return "在 $s 处截断"; cb(fn, wt, i, i + 8); i += 8 } // 64-bit
                5 -> { if (i + 4 > to) return "在 $s 处截断"; cb(fn, wt, i, i + 4); i += 4 } // 32-bit
                2 -> {                                                          // length-delimited
                    val n = varint() ?: return "在 $s 处截断"
                    // n stays a Long, so a huge length cannot wrap. n < 0 catches a 10-byte varint
                    // with bit 63 set.
                    if (n < 0 || i + n > to) return "在 $s 处截断（字段 $fn 长 $n，超出文件尾 ${to - i}）"
                    cb(fn, wt, i, (i + n).toInt())
                    i += n.toInt()
                }
                else -> return "在 $s 处线类型 $wt 无效（不是 ONNX / 已损坏）"
            }
        }
        return null
    }
}
