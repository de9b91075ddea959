package ai.garronex

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The tagged little-endian codec the native core speaks: what is encoded decodes to the same value. */
class ValuesTest {
    @Test fun roundTripAndLayout() {
        val v = mapOf("n" to null, "t" to true, "f" to false, "x" to 2, "s" to "声纹",
            "l" to listOf(1.5, "a"), "b" to byteArrayOf(1, 2), "p" to floatArrayOf(0.25f, -1f))
        val d = obj(Values.decode(Values.encode(v)))
        assertEquals(listOf("n", "t", "f", "x", "s", "l", "b", "p"), d.keys.toList())
        assertEquals(null, d["n"]); assertEquals(true, d["t"]); assertEquals(false, d["f"])
        assertEquals(2.0, d["x"]); assertEquals("声纹", d["s"]); assertEquals(listOf(1.5, "a"), d["l"])
        assertArrayEquals(byteArrayOf(1, 2), d["b"] as ByteArray)
        assertArrayEquals(floatArrayOf(0.25f, -1f), d["p"] as FloatArray, 0f)
        // Tag 4, then the UTF-8 length low byte first.
        assertArrayEquals(byteArrayOf(4, 1, 0, 0, 0, 'a'.code.toByte()), Values.encode("a"))
    }

    @Test(expected = IllegalStateException::class) fun trailingBytesFail() {
        Values.decode(byteArrayOf(0, 0))
    }
}
