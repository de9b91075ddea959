package calredor.core

import kotlin.math.ln
import kotlin.math.pow

/**
 * Decodes FCPE pitch salience ([T x 360]) into f0 in Hz: a weighted average
 * of cents over the nine bins around each frame's peak. Frames whose peak is
 * at or below the threshold are unvoiced (0 Hz).
 */
object Fcpe {
    const val N_CLASS = 360
    const val THRESH = 0.006f
    private const val FMIN = 32.7
    private const val FMAX = 1975.5

    /**
     * Cents above a 10 Hz reference, spaced evenly: about 2051 to 9151 cents, roughly 19.8 cents
     * per bin.
     */
    private val cents: DoubleArray by lazy {
        val fminCents = 1200.0 * ln(FMIN / 10.0) / ln(2.0)
        val fmaxCents = 1200.0 * ln(FMAX / 10.0) / ln(2.0)
        DoubleArray(N_CLASS) { fminCents + (fmaxCents - fminCents) * it / (N_CLASS - 1) }
    }

    fun decode(sal: FloatArray /* [T*360] */, t: Int, thr: Float = THRESH): FloatArray {
        val out = FloatArray(t)
        for (i in 0 until t) {
            val off = i * N_CLASS
            var bestJ = 0
            var bestV = sal[off]
            for (j in 1 until N_CLASS) {
                val v = sal[off + j]
                // Strict comparison keeps the lowest bin on ties.
                if (v > bestV) { bestV = v; bestJ = j }
            }
            if (bestV <= thr) { out[i] = 0f; continue }
            var num = 0.0; var den = 0.0
            for (j in -4..4) {
                // Near the edges the window is clamped, so an edge bin is counted more than once.
                val k = (bestJ + j).coerceIn(0, N_CLASS - 1)
                val s = sal[off + k].toDouble()
                num += cents[k] * s; den += s
            }
            if (den == 0.0 || num.isNaN()) { out[i] = 0f; continue }
            // Inverts the cents grid: f = 10 * 2^(cents / 1200), so 2051 cents gives about 32.7
            // Hz.
            out[i] = (10.0 * 2.0.pow((num / den) / 1200.0)).toFloat()
        }
        return out
    }
}
