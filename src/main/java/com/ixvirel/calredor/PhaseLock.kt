/*
 * Rewrites an ONNX model by walking its raw protobuf wire format over a memory-mapped file.
 * `prepare` picks one of four paths: reuse a fresh `.pl.onnx`, skip a model already marked as
 * having no target, skip one that ran out of memory earlier, or call `rewrite`. `rewrite` finds
 * the ScatterND node whose name contains `l_sin_gen` and the Add node that consumes its output. It
 * then streams a copy in which that Add input reads [INPUT] instead, and the graph gains a
 * matching input declaration.
 */
package com.ixvirel.calredor

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Collections
import java.util.HashSet

/**
 * 相位锁定：改写 ONNX 模型，把 l_sin_gen 的 ScatterND 输出接入 Add 的那一路换成新的图输入 [INPUT]，
 * 改写结果存为同目录下的 .pl.onnx。
 */
object PhaseLock {
    /** 改写后新增的图输入名。 */
    const val INPUT = "ph0"
    /**
     * Ids are path plus size@mtime, so editing the model gives it a new id and it is retried; the
     * set is synchronized so concurrent `prepare` calls can share it.
     */
    private val oomFailed: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Byte offsets into the mapped buffer: start..end spans tag through value,
     * valueStart..valueEnd just the payload, which for wire type 2 begins after the length prefix.
     */
    private class WireField(
        val num: Int,
        val wire: Int,
        val start: Int,
        val end: Int,
        val valueStart: Int,
        val valueEnd: Int,
    )

    /**
     * Each read works on a duplicate(), so the shared buffer's position is never moved.
     */
    private class BufferWindow(val buffer: ByteBuffer) {
        val size: Int get() = buffer.limit()

        operator fun get(i: Int): Byte = buffer.get(i)

        fun bytes(from: Int, to: Int): ByteArray {
            val out = ByteArray(to - from)
            val view = buffer.duplicate()
            view.position(from)
            view.get(out)
            return out
        }

        fun copy(o: OutputStream, from: Int, to: Int) {
            // Chunks are at most 1 MiB; an empty or reversed range gives a zero-length chunk and
            // the loop never runs.
            val chunk = ByteArray(minOf(1 shl 20, to - from).coerceAtLeast(0))
            val view = buffer.duplicate()
            view.position(from)
            var rest = to - from
            while (rest > 0) {
                val n = minOf(rest, chunk.size)
                view.get(chunk, 0, n)
                o.write(chunk, 0, n)
                rest -= n
            }
        }
    }

    /**
     * Returns the decoded value and the index just past its last byte; bytes 0x96 0x01 give 0x16 |
     * (1 shl 7) = 150 and from+2.
     */
    private fun varint(b: BufferWindow, from: Int): Pair<Long, Int> {
        var shift = 0
        var v = 0L
        var i = from
        while (true) {
            val x = b[i++].toInt() and 0xFF
            v = v or ((x and 0x7F).toLong() shl shift)
            if (x < 0x80) return v to i
            shift += 7
        }
    }

    /**
     * Splits only the top level of from..to; nested messages are read by calling this again on a
     * field's value range. Tag 0x3A = 58 gives field 58 ushr 3 = 7, wire 58 and 7 = 2.
     */
    private fun fields(b: BufferWindow, from: Int, to: Int): List<WireField> {
        val out = ArrayList<WireField>()
        var i = from
        while (i < to) {
            val (k, vs) = varint(b, i)
            val num = (k ushr 3).toInt()
            val wire = (k and 7).toInt()
            // A length-delimited value starts past its length prefix.
            var value = vs
            val ve = when (wire) {
                0 -> varint(b, vs).second
                1 -> vs + 8
                2 -> { val (len, p) = varint(b, vs); value = p; p + len.toInt() }
                5 -> vs + 4
                else -> error("wire $wire")
            }
            out += WireField(num, wire, i, ve, value, ve)
            i = ve
        }
        return out
    }

    private fun str(b: BufferWindow, f: WireField) = String(b.bytes(f.valueStart, f.valueEnd), Charsets.UTF_8)

    /**
     * Writes 7 bits per byte, low bits first, setting 0x80 while more remain: 300 becomes 0xAC
     * 0x02.
     */
    private fun writeVarint(o: OutputStream, value: Long) {
        var v = value
        while (v and 0x7FL.inv() != 0L) { o.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        o.write(v.toInt())
    }

    private fun writeBytesField(o: OutputStream, num: Int, b: ByteArray) {
        writeVarint(o, ((num shl 3) or 2).toLong())
        writeVarint(o, b.size.toLong())
        o.write(b)
    }

    private fun writeVarintField(o: OutputStream, num: Int, v: Long) {
        writeVarint(o, (num shl 3).toLong()); writeVarint(o, v)
    }

    /**
     * Builds each nested message in a separate buffer so its length is known before it is wrapped
     * as a bytes field.
     */
    private inline fun msg(crossinline f: (ByteArrayOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also(f).toByteArray()

    /** 新图输入 [INPUT] 的 ValueInfo：元素类型 1 的张量，形状 [1,1,1]。 */
    private fun inputInfo(): ByteArray {
        // Built innermost first: dimension, three-dimension shape, tensor type, type wrapper, then
        // name (field 1) plus type (field 2).
        val dims = msg { writeVarintField(it, 1, 1) }
        val shape = msg { o -> repeat(3) { writeBytesField(o, 1, dims) } }
        val ty = msg { writeVarintField(it, 1, 1); writeBytesField(it, 2, shape) }
        val vi = msg { writeBytesField(it, 1, ty) }
        return msg { writeBytesField(it, 1, INPUT.toByteArray(Charsets.UTF_8)); writeBytesField(it, 2, vi) }
    }

    /** 返回改写后的模型（已是 .pl.onnx 时原样返回）；无法改写或失败返回 null（照常用原模型）。 */
    fun prepare(model: File): File? {
        if (model.name.endsWith(".pl.onnx")) return model
        val out = File(model.parentFile, model.name.removeSuffix(".onnx") + ".pl.onnx")
        val nopl = File(model.parentFile, model.name + ".nopl")
        // Both the marker contents and the OOM id are tied to size and mtime, so changing the
        // model invalidates them.
        val key = "${model.length()}@${model.lastModified()}"
        if (nopl.isFile && nopl.readText() == key) return null
        // A prior output is reused only when it is not older than the model.
        if (out.isFile && out.lastModified() >= model.lastModified()) return out
        val id = model.absolutePath + "@" + key
        if (id in oomFailed) return null
        try {
            if (rewrite(model, out)) {
                L.i("相位锁定：已改写 ${model.name}")
                return out
            }
            runCatching { nopl.writeText(key) }
            L.w("相位锁定：${model.name} 没有可改写的正弦激励，照常")
        } catch (e: OutOfMemoryError) {
            oomFailed += id
            // Deleting the partial output keeps a truncated file from passing the mtime check on a
            // later call.
            out.delete()
            L.w("相位锁定：改写 ${model.name} 时内存不足，本进程不再尝试，照常用原模型")
        } catch (t: Throwable) {
            L.e("相位锁定改写 ${model.name} 失败", t)
            out.delete()
        }
        return null
    }

    private fun rewrite(src: File, dst: File): Boolean {
        // The mapping stays valid after the file is closed.
        val b = RandomAccessFile(src, "r").use { BufferWindow(it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.length())) }
        val model = fields(b, 0, b.size)
        val graphF = model.firstOrNull { it.num == 7 && it.wire == 2 } ?: return false
        val graph = fields(b, graphF.valueStart, graphF.valueEnd)
        var sinName: String? = null
        // Node fields: 4 is op type, 3 is name, 2 is output; if several nodes match, the last
        // one's first output wins.
        for (n in graph) {
            if (n.num != 1 || n.wire != 2) continue
            val nf = fields(b, n.valueStart, n.valueEnd)
            val op = nf.firstOrNull { it.num == 4 }?.let { str(b, it) }
            val name = nf.firstOrNull { it.num == 3 }?.let { str(b, it) }.orEmpty()
            if (op == "ScatterND" && "l_sin_gen" in name) {
                sinName = nf.firstOrNull { it.num == 2 }?.let { str(b, it) }
            }
        }
        val addI = sinName ?: return false
        val addF = graph.firstOrNull { n ->
            if (n.num != 1 || n.wire != 2) return@firstOrNull false
            val nf = fields(b, n.valueStart, n.valueEnd)
            nf.firstOrNull { it.num == 4 }?.let { str(b, it) } == "Add" &&
                nf.any { it.num == 1 && str(b, it) == addI }
        } ?: return false
        // 把 Add 中引用正弦激励的那个输入换成新图输入
        val nodeM = msg { o ->
            for (f in fields(b, addF.valueStart, addF.valueEnd)) {
                // Every input equal to addI is replaced; all other fields are copied byte-for-byte
                // in their original order.
                if (f.num == 1 && str(b, f) == addI) writeBytesField(o, 1, INPUT.toByteArray(Charsets.UTF_8))
                else o.write(b.bytes(f.start, f.end))
            }
        }
        val graphM = msg { writeBytesField(it, 1, nodeM) }
        val iiF = msg { writeBytesField(it, 11, inputInfo()) }
        // Old payload 1000 with a 50-byte Add field, graphM 52 and iiF 40 gives 1000 - 50 + 52 +
        // 40 = 1042.
        val newLen = graphM.size + iiF.size + (graphF.valueEnd - graphF.valueStart - (addF.end - addF.start)).toLong()

        BufferedOutputStream(FileOutputStream(dst), 1 shl 20).use { o ->
            for (f in model) {
                // Only the graph field is re-encoded, with tag 58 and the new length; its fields
                // keep their order, and the new input is appended last.
                if (f !== graphF) { b.copy(o, f.start, f.end); continue }
                writeVarint(o, (7 shl 3).toLong() or 2)
                writeVarint(o, newLen)
                for (g in graph) if (g === addF) o.write(graphM) else b.copy(o, g.start, g.end)
                o.write(iiF)
            }
        }
        return true
    }
}
