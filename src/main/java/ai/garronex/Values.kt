/*
 * Encodes values into the tagged little-endian bytes the native core reads, and decodes its
 * replies. encode recurses through write, emitting a tag byte then a payload; decode reads one
 * value with read and fails if bytes remain. Lengths are 32-bit counts, numbers become 8-byte
 * doubles, Int, Double and object arrays go as lists, and map keys must be strings.
 */
package ai.garronex

import java.io.ByteArrayOutputStream
import java.nio.Buffer

// Binary value codec shared with the native core: one tag byte per value, little-endian.
internal object Values {
    fun encode(v: Any?): ByteArray =
        ByteArrayOutputStream().also { write(v, it) }.toByteArray()

    /**
     * Writes n as four bytes, lowest first; for example 300 gives 2C 01 00 00.
     */
    private fun u32(out: ByteArrayOutputStream, n: Int) {
        out.write(n and 0xff); out.write((n ushr 8) and 0xff)
        out.write((n ushr 16) and 0xff); out.write((n ushr 24) and 0xff)
    }

    private fun text(out: ByteArrayOutputStream, s: String) {
        // The length prefix counts UTF-8 bytes, not characters.
        val b = s.toByteArray(Charsets.UTF_8); u32(out, b.size); out.write(b)
    }

    private fun write(v: Any?, out: ByteArrayOutputStream) {
        when (v) {
            // Tags: 0 null, 1 false, 2 true, 3 double, 4 string, 5 list, 6 map, 7 bytes, 8 floats;
            // booleans need no payload.
            null -> out.write(0)
            is Boolean -> out.write(if (v) 2 else 1)
            is Number -> { out.write(3); out.write(
                java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putDouble(v.toDouble()).array()) }
            is String -> { out.write(4); text(out, v) }
            is FloatArray -> { out.write(8); u32(out, v.size)
                // The float view inherits little-endian order from b, so each float is written as
                // four little-endian bytes.
                val b = java.nio.ByteBuffer.allocate(4 * v.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                b.asFloatBuffer().put(v); out.write(b.array()) }
            is ByteArray -> { out.write(7); u32(out, v.size); out.write(v) }
            is Map<*, *> -> { out.write(6); u32(out, v.size)
                for ((k, x) in v) { text(out, k as String); write(x, out) } }
            is Collection<*> -> { out.write(5); u32(out, v.size); for (x in v) write(x, out) }
            is Array<*> -> write(v.toList(), out)
            is DoubleArray -> write(v.toList(), out)
            is IntArray -> write(v.toList(), out)
            else -> throw IllegalArgumentException("not a value: ${v.javaClass.name}")
        }
    }

    fun decode(b: ByteArray): Any? {
        val buf = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val v = read(buf); check(!buf.hasRemaining()) { "trailing bytes" }; return v
    }

    private fun string(b: java.nio.ByteBuffer): String {
        // Reads straight from the backing array at the current position, which holds because
        // decode wraps a whole array starting at offset zero.
        val n = b.int; val s = String(b.array(), b.position(), n, Charsets.UTF_8); (b as Buffer).position(b.position() + n); return s
    }

    private fun read(b: java.nio.ByteBuffer): Any? = when (val tag = b.get().toInt()) {
        0 -> null
        1 -> false
        2 -> true
        3 -> b.double
        4 -> string(b)
        5 -> { val n = b.int; ArrayList<Any?>(n).apply { repeat(n) { add(read(b)) } } }
        6 -> { val n = b.int; LinkedHashMap<String, Any?>(n).apply { repeat(n) { put(string(b), read(b)) } } }
        7 -> ByteArray(b.int).also { b.get(it) }
        // The float view starts at the current position but does not move the parent buffer, so
        // the position is advanced by 4 bytes per float afterwards.
        8 -> { val n = b.int; FloatArray(n).also { b.asFloatBuffer().get(it); (b as Buffer).position(b.position() + 4 * n) } }
        else -> error("unknown tag $tag")
    }
}

// Unchecked casts for the loosely typed values decoded from the native core.

internal fun Any?.obj(): Map<String, Any?> = this as Map<String, Any?>
internal fun Any?.arr(): List<Any?> = this as List<Any?>
internal fun Any?.num(): Double = (this as Number).toDouble()
internal fun Map<String, Any?>.str(k: String): String = this[k] as String
// The same casts as free functions, as most call sites use them; the JVM names differ from the
// extensions', whose signatures they share.
@JvmName("objOf") internal fun obj(v: Any?): Map<String, Any?> = v.obj()
@JvmName("arrOf") internal fun arr(v: Any?): List<Any?> = v.arr()
@JvmName("strOf") internal fun str(m: Map<String, Any?>, k: String): String = m.str(k)
