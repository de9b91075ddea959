/*
 * Copies feature, coarse pitch and fine pitch arrays into direct native-order buffers, keeping one
 * set per thread that is reused while the shape matches.
 */
package com.ixvirel.calredor

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer

class RvcSynthInputs private constructor(features: Int, frames: Int) {
    val phone: FloatBuffer = direct(features shl 2).asFloatBuffer()
    val pitch: LongBuffer = direct(frames shl 3).asLongBuffer()
    val pitchf: FloatBuffer = direct(frames shl 2).asFloatBuffer()

    private fun direct(bytes: Int) = ByteBuffer.allocateDirect(bytes)
        .order(ByteOrder.nativeOrder())

    companion object {
        private val local = ThreadLocal<RvcSynthInputs>()

        /** Reuses this thread's buffers while their sizes still match. */
        fun fill(features: FloatArray, coarse: LongArray, f0: FloatArray): RvcSynthInputs {
            // features must hold a whole number of values per pitch frame.
            require(coarse.isNotEmpty() && f0.size == coarse.size && features.size % coarse.size == 0)
            val cached = local.get()
            // pitchf needs no check because it is always built with pitch's frame count.
            val io = if (cached != null && cached.phone.capacity() == features.size &&
                cached.pitch.capacity() == coarse.size
            ) cached else RvcSynthInputs(features.size, coarse.size).also(local::set)
            io.phone.clear()
            io.phone.put(features)
            io.phone.flip()
            io.pitch.clear()
            io.pitch.put(coarse)
            io.pitch.flip()
            io.pitchf.clear()
            io.pitchf.put(f0)
            io.pitchf.flip()
            // Each buffer is flipped to position 0 with limit at its copied length; the next call
            // from this thread overwrites this same object.
            return io
        }
    }
}
