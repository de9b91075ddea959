package com.ixvirel.calredor

/** Decimates by 3 with FIR taps [h], keeping the filter history across blocks. */
class Decim3(private val h: FloatArray) {
    /**
     * The 959 extra slots plus the off history slots fit input blocks of up to 960 samples.
     */
    private val hist = FloatArray(h.size + 959)

    fun process(x: FloatArray, y: FloatArray) {
        val off = h.size - 1
        x.copyInto(hist, off)
        // Output k reads input 3k and the taps behind it, so 960 inputs give 320 outputs.
        for (k in 0 until x.size / 3) {
            val base = k * 3 + off
            var acc = 0f
            for (t in h.indices) acc += h[t] * hist[base - t]
            y[k] = acc
        }
        // Carries the last off inputs forward as history for the next block.
        hist.copyInto(hist, 0, x.size, x.size + off)
    }

    fun reset() = hist.fill(0f)
}
