/*
 * Checks GcmBox with a 16-byte key, a 4-byte header and a 64-byte body sealed under counter 7. A
 * second box with the same key opens it, while counter 8, a changed header byte or one changed
 * ciphertext byte makes open return null.
 */
package com.ixvirel.calredor.link

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The link's frame encryption: what one side seals, the other opens only with the same counter and header. */
class GcmBoxTest {
    private val key = ByteArray(16) { it.toByte() }
    private val aad = byteArrayOf(1, 2, 3, 4)
    private val pcm = ByteArray(64) { (it * 3).toByte() }

    @Test fun sealedFrameOpensOnTheOtherSide() {
        // Both seal and open take each buffer as array, offset and length; here each buffer is
        // passed whole.
        val ct = GcmBox(key).seal(7, aad, 0, aad.size, pcm, 0, pcm.size)
        assertArrayEquals(pcm, GcmBox(key).open(7, aad, 0, aad.size, ct, 0, ct.size))
    }

    @Test fun wrongCounterTamperedHeaderOrBodyFail() {
        val box = GcmBox(key)
        val ct = box.seal(7, aad, 0, aad.size, pcm, 0, pcm.size)
        assertNull(box.open(8, aad, 0, aad.size, ct, 0, ct.size))
        assertNull(box.open(7, byteArrayOf(1, 2, 3, 5), 0, 4, ct, 0, ct.size))
        ct[0] = (ct[0] + 1).toByte()
        assertNull(box.open(7, aad, 0, aad.size, ct, 0, ct.size))
    }
}
