package com.ixvirel.calredor

/**
 * Band bridge around a 16 kHz echo canceller. Per 10 ms hop, render and capture audio at 48 kHz are decimated to
 * 16 kHz for the canceller; the canceller output is then upsampled back to 48 kHz and the capture's high band
 * (above the lowpass cutoff), delayed to line up, is added back scaled by a smoothed gain.
 */
class AecBandBridge(private val aecLat16: Int = AEC3_LAT16) {
    companion object {
        const val N16: Int = 160                  // 10 ms hop @ 16 kHz
        const val N48: Int = N16 * 3              // 480 samples @ 48 kHz
        const val TAPS: Int = 97                  // lowpass FIR length
        const val AEC3_LAT16: Int = 128           // default canceller latency in 16 kHz samples
        const val CUTOFF_HZ: Double = 7_600.0     // lowpass cutoff splitting the low and high bands
    }

    private val filterTaps = AecFir.lowpass(TAPS, CUTOFF_HZ, 48000.0, 6.0)
    // FIR group delay in 48 kHz samples.
    private val groupDelay: Int = 48
    // Delay applied to the 48 kHz capture: two FIR passes plus the canceller latency.
    val latency48: Int = (groupDelay shl 1) + aecLat16 * 3

    private val renderDecimator = Decim3(filterTaps)
    private val captureDecimator = Decim3(filterTaps)
    private val upsampleRef = Interp3(filterTaps)
    private val upsampleDelayed = Interp3(filterTaps)
    private val delay16 = FDelay(aecLat16)
    /**
     * With the default latency, this delay is 2·48 + 128·3 = 480 samples, one full hop.
     */
    private val delay48 = FDelay(latency48)

    // Smoothed block energies of the delayed capture and the canceller output.
    private var energyRef = 0.0
    private var energyDelayed = 0.0

    fun render48(x: FloatArray): FloatArray {
        // This returns the shared r16 buffer, which the next call overwrites.
        renderDecimator.process(x, r16)
        return r16
    }

    fun capture48(x: FloatArray): FloatArray {
        captureDecimator.process(x, c16)
        // merge reads capture16Delayed and delayedFrame48, so capture48 must run for the hop
        // before merge.
        delay16.process(c16, capture16Delayed)
        delay48.process(x, delayedFrame48)
        return c16
    }

    fun merge(a16: FloatArray, out: FloatArray) {
        upsampleRef.process(a16, lowRef)
        upsampleDelayed.process(capture16Delayed, lowDelayed)

        // Block energies of the delayed capture and the canceller output.
        var se1 = 0.0
        var se2 = 0.0
        // a16 must hold at least N16 samples.
        for (i1 in 0 until N16) {
            val f = capture16Delayed[i1]
            se2 += f.toDouble() * f
            val f1 = a16[(i1 + 0)]
            se1 += f1.toDouble() * f1
        }
        // One-pole smoothing: each block contributes half of the new value.
        energyDelayed = 0.5 * energyDelayed + 0.5 * se2
        energyRef = 0.5 * energyRef + 0.5 * se1
        val eD = energyDelayed
        val eR: Double = energyRef
        // Gain clipped to 1; it drops at once and rises by at most 19% per block, or from zero takes the new value.
        val clipped = if (eD <= 0.001) 1.0f else kotlin.math.min(1.0, kotlin.math.sqrt(eR / eD)).toFloat()
        val prevGain = hiGain
        // For example, a previous gain of 0.5 can rise to at most 0.595 in one block.
        hiGain = if (clipped < prevGain || prevGain <= 0f) clipped else kotlin.math.min(clipped, prevGain * 1.19f)

        // Low band from the canceller plus the delayed capture's high band, with the gain ramped across the block.
        for (i in 0 until N48) {
            // The high band is the delayed capture minus its lowpassed copy. The gain weight moves
            // linearly from prevGain and reaches hiGain exactly at the last sample, which avoids a
            // step at block edges.
            out[i] = lowRef[i] + ((hiGain - prevGain) * (i + 1) / N48 + prevGain) * (delayedFrame48[i] - lowDelayed[i])
        }
    }

    val r16 = FloatArray(N16); val c16 = FloatArray(N16)      // reusable scratch
    private val capture16Delayed = FloatArray(N16)
    private val delayedFrame48 = FloatArray(N48)
    private val lowRef = FloatArray(N48); private val lowDelayed = FloatArray(N48)

    var hiGain: Float = 1.0f
        private set

    /**
     * All filter and delay state is cleared and the gain returns to 1, as at construction.
     */
    fun reset() {
        renderDecimator.reset(); captureDecimator.reset(); upsampleRef.reset(); upsampleDelayed.reset()
        delay16.reset(); delay48.reset()
        energyDelayed = 0.0; energyRef = 0.0
        hiGain = 1.0f
    }
}
