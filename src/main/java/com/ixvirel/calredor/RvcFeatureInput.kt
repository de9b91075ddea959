/*
 * Copies Float32 samples into a direct, native-order buffer cached per thread and replaces it only
 * when it is too small; the returned buffer is flipped for reading, and that thread's next fill
 * overwrites it.
 */
package com.ixvirel.calredor

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Per-thread reusable direct buffer holding Float32 audio feature input.
 */
object RvcFeatureInput {

    private val local = ThreadLocal<FloatBuffer>()

    fun fill(samples: FloatArray): FloatBuffer {
        // multiplyExact throws instead of wrapping when the byte size overflows Int.
        val buffer = local.get()
            ?.takeIf { it.capacity() >= samples.size }
            ?: ByteBuffer.allocateDirect(Math.multiplyExact(samples.size, Float.SIZE_BYTES))
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
                .also(local::set)
        (buffer as Buffer).clear()
        buffer.put(samples)
        (buffer as Buffer).flip()
        return buffer
    }
}
