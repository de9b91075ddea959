package calredor.core

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Log-mel featurizer for FCPE input: 16 kHz mono, n_fft=1024 periodic Hann
 * window, hop 160, 128 slaney-normalized mel bands over 0..8 kHz applied to the
 * magnitude spectrum. Computed in FP64 and emitted as FP32
 * log(max(mel, 1e-5)) laid out [T,128].
 */
object FcpeMel {
    const val SR = 16000
    const val N_FFT = 1024
    const val HOP = 160
    const val N_MELS = 128
    private const val BINS = N_FFT / 2 + 1          // 513
    private const val CLAMP = 1e-5
    // slaney mel scale
    private const val F_SP = 200.0 / 3.0
    private const val MIN_LOG_HZ = 1000.0
    /**
     * Mel 15 at 1000 Hz; linear below it, logarithmic above.
     */
    private const val MIN_LOG_MEL = MIN_LOG_HZ / F_SP
    private val LOGSTEP = ln(6.4) / 27.0

    private val hann: DoubleArray by lazy {      // periodic hann, len n_fft
        DoubleArray(N_FFT) {
            0.5 - 0.5 * cos(2.0 * Math.PI * it / N_FFT)
        }
    }

    // filterbank W[n_mels][BINS] -> sparse triplets (start bin + weights)
    private class Sparse(val start: IntArray, val weights: Array<DoubleArray>)
    private val fb: Sparse by lazy {
        fun hzToMel(f: Double) = if (f >= MIN_LOG_HZ) MIN_LOG_MEL + ln(f / MIN_LOG_HZ) / LOGSTEP else f / F_SP
        fun melToHz(m: Double) = if (m >= MIN_LOG_MEL) MIN_LOG_HZ * exp(LOGSTEP * (m - MIN_LOG_MEL)) else F_SP * m
        /**
         * Bins are 15.625 Hz apart (8000 / 512).
         */
        val fftFreqs = DoubleArray(BINS) { it * (SR / 2.0) / (BINS - 1) }
        val mMin = hzToMel(0.0); val mMax = hzToMel(SR / 2.0)
        val melF = DoubleArray(N_MELS + 2) { melToHz(mMin + (mMax - mMin) * it / (N_MELS + 1)) }
        val fdiff = DoubleArray(N_MELS + 1) { melF[it + 1] - melF[it] }
        val start = IntArray(N_MELS); val weights = Array(N_MELS) { DoubleArray(0) }
        for (m in 0 until N_MELS) {
            val w = DoubleArray(BINS)
            for (k in 0 until BINS) {
                // Rising and falling edges of the triangle; min picks the nearer one, max drops
                // negatives.
                val lo = -(melF[m] - fftFreqs[k]) / fdiff[m]
                val hi = (melF[m + 2] - fftFreqs[k]) / fdiff[m + 1]
                w[k] = max(0.0, min(lo, hi))
            }
            var s = -1; var e = -1
            for (k in 0 until BINS) if (w[k] > 0) { if (s < 0) s = k; e = k }
            if (s < 0) continue                 // empty filter stays zero
            val enorm = 2.0 / (melF[m + 2] - melF[m])   // slaney area normalization
            start[m] = s
            weights[m] = DoubleArray(e - s + 1) { w[s + it] * enorm }
        }
        Sparse(start, weights)
    }

    fun frames(n: Int) = n / HOP + 1

    fun logMel(x: FloatArray /* mono 16k */): FloatArray {
        val t = x.size
        require(t > 1) { "音频太短" }
        val padL = (N_FFT - HOP) / 2
        // Guarantees at least one full window (tp >= N_FFT), so nValid >= 1 and the copy below has
        // a source frame.
        val padR = max(padL, N_FFT - padL - t)
        // reflect padding (mirror without repeating the edge sample) only when the
        // pad is shorter than the signal; otherwise out-of-range samples are zero.
        val canReflect = padR < t
        fun reflect(i: Int): Int {
            var j = i
            // Bounces repeatedly with period 2t - 2; t = 1 would never terminate, hence the length
            // check above.
            while (j < 0 || j >= t) { j = if (j < 0) -j else 2 * t - 2 - j }
            return j
        }
        val tp = t + padL + padR
        // Example: t = 16000 gives padL 432, tp 16864, nValid 100 but frames(t) = 101, so one
        // frame is copied.
        val nValid = (tp - N_FFT) / HOP + 1
        val nFrames = frames(t)
        val out = FloatArray(nFrames * N_MELS)
        val re = DoubleArray(N_FFT); val im = DoubleArray(N_FFT)
        for (fIdx in 0 until min(nValid, nFrames)) {
            val start = fIdx * HOP - padL  // signal coords
            for (j in 0 until N_FFT) {
                val padded = start + j
                val v = if (padded in 0 until t) x[padded].toDouble()
                        else if (canReflect) x[reflect(padded)].toDouble() else 0.0
                re[j] = v * hann[j]; im[j] = 0.0
            }
            Fft.fft(re, im)
            for (m in 0 until N_MELS) {
                val w = fb.weights[m]
                var mel = 0.0
                // Only filters with no positive weights reach this branch; they emit the floor
                // value log(1e-5).
                if (w.isEmpty()) { out[fIdx * N_MELS + m] = ln(CLAMP).toFloat(); continue }
                val s0 = fb.start[m]
                for (k in w.indices) {
                    val k2 = s0 + k
                    // The 1e-9 term is added to every bin's power before the square root.
                    mel += w[k] * sqrt(re[k2] * re[k2] + im[k2] * im[k2] + 1e-9)
                }
                out[fIdx * N_MELS + m] = ln(max(mel, CLAMP)).toFloat()
            }
        }
        // frames beyond the padded signal repeat the last computed frame
        for (fIdx in nValid until nFrames) {
            System.arraycopy(out, (nValid - 1) * N_MELS, out, fIdx * N_MELS, N_MELS)
        }
        return out
    }
}
