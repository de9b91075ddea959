package calredor.core

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot

/** A pure tone lands in its own bin, with the unnormalized height N/2. */
class FftTest {
    @Test fun toneLandsInItsBin() {
        val n = 1024
        val re = DoubleArray(n) { cos(2 * PI * 37 * it / n) }
        val im = DoubleArray(n)
        Fft.fft(re, im)
        val mag = DoubleArray(n / 2 + 1) { hypot(re[it], im[it]) }
        assertEquals(37, mag.indices.maxBy { mag[it] })
        assertEquals(n / 2.0, mag[37], 1e-6)
        assertEquals(0.0, mag[36], 1e-6)
    }
}
