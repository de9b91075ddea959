package calredor.core

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import kotlin.math.abs
import kotlin.math.sin

/** A clip written by Wav.write reads back with its rate, length and shape, scaled to the given peak. */
class WavTest {
    @Test fun writeThenReadKeepsTheSignalAtThePeak() {
        val x = FloatArray(4800) { (0.5 * sin(it * 0.05)).toFloat() }
        val f = File.createTempFile("clip", ".wav").apply { deleteOnExit() }
        Wav.write(f, x, 48000, 0.25f)
        val w = Wav.read(f.readBytes())
        assertEquals(48000, w.sampleRate)
        assertEquals(x.size, w.samples.size)
        for (i in x.indices) assertEquals(x[i] / 2, w.samples[i], 1e-4f)
        assertEquals(0.25f, w.samples.maxOf { abs(it) }, 1e-4f)
    }
}
