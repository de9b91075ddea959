package calredor.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** Which decimated frames of a block advanced by a hop can be taken over from the block before. */
class FramesTest {
    @Test fun onlyWholeWindowsOverMatchingInputAreReused() {
        val prev = FloatArray(1000) { it.toFloat() }
        val cur = FloatArray(1000) { it + 480f }
        // Windows 48 either side: frame 16 is the first whole one, frame 157 the last inside the overlap.
        assertEquals(16..157, matchingInteriorFrames(prev, cur, 480, 3, 48, 48))
        cur[300] = -1f
        assertEquals(IntRange.EMPTY, matchingInteriorFrames(prev, cur, 480, 3, 48, 48))
        assertEquals(IntRange.EMPTY, matchingInteriorFrames(prev, FloatArray(1000) { it + 481f }, 481, 3, 48, 48))
    }
}
