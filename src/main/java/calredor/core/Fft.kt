/*
 * Computes an unnormalised forward DFT in place on separate real and imaginary arrays of equal
 * length n. It first reorders the arrays by bit reversal, then runs passes with span 2, 4, … up to
 * n, and each pass combines pairs half a span apart using the twiddle e^(-2πik/len).
 */
package calredor.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object Fft {
    /** 原地复数 FFT（正变换，不归一化），长度须为 2 的幂：X[k] = Σ x[n]·e^(-2πikn/N) */
    fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        // Bit-reversal shuffle, then log2(n) passes of radix-2 butterflies.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // This steps j as a mirrored counter: it clears the high set bits, then sets the first
            // clear one. For n = 8, i = 1 gives j = 4, and i = 3 gives j = 6 (binary 011 becomes
            // 110).
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var len = 2
        while (len <= n) {
            val half = len shr 1
            for (k in 0 until half) {
                val a = -2 * PI * k / len
                val wr = cos(a); val wi = sin(a)
                var i = k
                while (i < n) {
                    val b = i + half
                    val vr = re[b] * wr - im[b] * wi
                    val vi = re[b] * wi + im[b] * wr
                    re[b] = re[i] - vr; im[b] = im[i] - vi
                    re[i] += vr; im[i] += vi
                    i += len
                }
            }
            len = len shl 1
        }
    }
}
