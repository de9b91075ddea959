package com.ixvirel.calredor

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Kaldi-style 80-dim log-mel filterbank for the 3D-Speaker CAMPPlus embedder:
 * 25 ms window, 10 ms shift, 512-point FFT, 80 mel bins 20-8000 Hz, povey
 * window, no dither, then per-utterance mean subtraction (feats - feats.mean(0)).
 */
object SpeakerFbank {

    const val SR = 16000
    const val FRAME = 400      // 25 ms
    const val SHIFT = 160      // 10 ms
    const val NFFT = 512
    const val MELS = 80

    // float32 machine epsilon, floor for the log energies
    private const val EPS = 1.1920928955078125e-07

    // povey window = hann^0.85
    private val window = DoubleArray(FRAME) {
        Math.pow(0.5 - 0.5 * cos(2 * Math.PI * it / (FRAME - 1)), 0.85)
    }

    // mel filterbank over the NB=NFFT/2 real-DFT bins (Kaldi tri-banks):
    // per-bin weights via triangle clamp, truncated to each filter's nonzero
    // support.
    private const val NB = 256 // NFFT/2
    private val bankStart = IntArray(MELS)
    private val bankW = Array(MELS) { DoubleArray(0) }
    init {
        fun mel(f: Double) = 1127.0 * Math.log(1.0 + f / 700.0)
        val lo = mel(20.0); val hi = mel(SR / 2.0)
        val step = (hi - lo) / (MELS + 1)
        // Bin k sits at k * 31.25 Hz, so the 256 bins span 0 to 7968.75 Hz. The Nyquist bin is
        // never used.
        val binMel = DoubleArray(NB) { mel(SR.toDouble() * it / NFFT) }
        for (m in 0 until MELS) {
            val left = lo + m * step; val center = lo + (m + 1) * step; val right = lo + (m + 2) * step
            val w = DoubleArray(NB) { k ->
                maxOf(0.0, minOf((binMel[k] - left) / (center - left), (right - binMel[k]) / (right - center)))
            }
            var first = 0
            // An all-zero filter leaves an empty weight array. Its energy is then 0 and is floored
            // to EPS.
            while (first < NB && w[first] == 0.0) first++
            var last = NB
            while (last > first && w[last - 1] == 0.0) last--
            bankStart[m] = first
            bankW[m] = w.copyOfRange(first, last)
        }
    }

    // radix-2 DIT FFT twiddles and the 9-bit bit-reversal table; scalar
    // DoubleArray work here never allocates.
    private val twCos = DoubleArray(NB) { cos(-2.0 * Math.PI * it / NFFT) }
    private val twSin = DoubleArray(NB) { sin(-2.0 * Math.PI * it / NFFT) }
    private val bitReverse = IntArray(NFFT) { i ->
        var x = i; var r = 0
        // Nine bits because NFFT = 512 = 2^9.
        repeat(9) { r = (r shl 1) or (x and 1); x = x shr 1 }
        r
    }

    /** Number of 10 ms frames for n samples (kaldi snip_edges). */
    fun frames(n: Int): Int = if (n < FRAME) 0 else 1 + (n - FRAME) / SHIFT

    /** [frames][80] row-major log-mel features, already per-utterance mean-normalized. */
    fun compute(x: FloatArray): FloatArray {
        val nf = frames(x.size)
        if (nf == 0) return FloatArray(0)
        val out = FloatArray(nf * MELS)
        val XR = DoubleArray(NFFT); val XI = DoubleArray(NFFT)
        val pow = DoubleArray(NB)
        val frameBuf = DoubleArray(FRAME)
        val mean = DoubleArray(MELS)
        for (t in 0 until nf) {
            val off = t * SHIFT
            // dither 0 → no RNG; kaldi dc-removal + preemph 0.97 + povey window
            var m = 0.0
            for (k in 0 until FRAME) { frameBuf[k] = x[off + k].toDouble(); m += frameBuf[k] }
            m /= FRAME
            for (k in 0 until FRAME) frameBuf[k] -= m
            // Runs backwards so each sample subtracts its predecessor before that predecessor is
            // itself changed.
            for (k in FRAME - 1 downTo 1) frameBuf[k] -= 0.97 * frameBuf[k - 1]
            // The first sample has no predecessor, so it uses itself and keeps 0.03 of its value.
            frameBuf[0] -= 0.97 * frameBuf[0]
            // FFT: bit-reverse shuffle + radix-2 DIT butterflies (scalar)
            XI.fill(0.0); XR.fill(0.0)
            // Only FRAME = 400 samples are scattered. The other 112 slots stay zero, padding the
            // frame to 512.
            for (k in 0 until FRAME) XR[bitReverse[k]] = frameBuf[k] * window[k]
            fftInPlace(XR, XI)
            for (k in 0 until NB) pow[k] = XR[k] * XR[k] + XI[k] * XI[k]
            // log mel energies (truncated-to-support dot products)
            for (m in 0 until MELS) {
                val b = bankW[m]; val s = bankStart[m]
                var e = 0.0
                for (j in b.indices) e += b[j] * pow[s + j]
                // EPS floor keeps silent frames from producing ln(0) = -infinity.
                val le = ln(maxOf(e, EPS))
                out[t * MELS + m] = le.toFloat()
                mean[m] += le
            }
        }
        // per-utterance mean subtraction (feats - column mean)
        for (m in 0 until MELS) mean[m] /= nf
        // The mean is accumulated in double from the unrounded log energies and then subtracted
        // from the float-stored values.
        for (t in 0 until nf) for (m in 0 until MELS) out[t * MELS + m] = (out[t * MELS + m] - mean[m]).toFloat()
        return out
    }

    /** In-place DIT radix-2 complex FFT, N=NFFT: 9 passes over bit-reverse-
     *  shuffled input, 256 butterflies each, twiddles W_n^k = cos/sin
     *  (-2πk/N). */
    private fun fftInPlace(re: DoubleArray, im: DoubleArray) {
        var len = 2
        while (len <= NFFT) {
            val half = len shr 1
            val step = NFFT / len
            var i = 0
            while (i < NFFT) {
                for (k in 0 until half) {
                    // With step = NFFT / len, k * step stays below 256 = NB, so twiddle indices
                    // never overflow.
                    val wr = twCos[k * step]; val wi = twSin[k * step]
                    val a = i + k; val b = a + half
                    val vr = re[b] * wr - im[b] * wi
                    val vi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - vr; im[b] = im[a] - vi
                    re[a] += vr; im[a] += vi
                }
                i += len
            }
            len = len shl 1
        }
    }

    /** 97-tap Kaiser-windowed (beta 8) sinc lowpass for decimation by 3,
     *  cutoff 0.95 of the output Nyquist, normalized to unity DC gain. */
    private val decimFilter: FloatArray = run {
        val N = 48                       // half-width in taps
        val beta = 8.0
        val omega = 0.9948376736367678   // π·0.95/3 rad/sample
        fun besselI0(x: Double): Double {
            var sum = 1.0; var term = 1.0
            for (k in 1..40) { val q = x / (2.0 * k); term *= q * q; sum += term }
            return sum
        }
        val raw = DoubleArray(2 * N + 1) { i ->
            val r = (i - N).toDouble()
            val sinc = if (r == 0.0) 1.0 else {
                val wr = omega * r
                Math.sin(wr) / wr
            }
            val t = r / N
            // The constant scale cancels in the normalization by sum below.
            0.31666666666666665 * sinc * besselI0(Math.sqrt(maxOf(0.0, 1.0 - t * t)) * beta) / besselI0(beta)
        }
        val sum = raw.sum()
        FloatArray(raw.size) { (raw[it] / sum).toFloat() }
    }

    /** Decimate by 3: each output sample is the lowpass kernel centered on
     *  every third input sample, zero-padded past both ends; output length
     *  is x.size / 3. */
    fun decim3(x: FloatArray): FloatArray {
        val half = decimFilter.size / 2
        // Up to two trailing samples that do not fill a group of 3 produce no output.
        val outLen = x.size / 3
        val out = FloatArray(outLen)
        for (n in 0 until outLen) {
            var acc = 0.0f
            val center = n * 3
            val lo = maxOf(0, center - half); val hi = minOf(x.size - 1, center + half)
            // The kernel index j - center + half runs 0 to 96. For n = 0, only taps 48 to 96
            // apply.
            for (j in lo..hi) acc += x[j] * decimFilter[j - center + half]
            out[n] = acc
        }
        return out
    }

    fun normalize(v: FloatArray): FloatArray {
        var n = 0.0; for (x in v) n += x.toDouble() * x
        val norm = sqrt(n)
        // A near-zero vector is returned as a copy instead of being divided by about 0.
        if (norm < 1e-12) return v.copyOf()
        return FloatArray(v.size) { (v[it] / norm).toFloat() }
    }

    fun cosine(a: FloatArray, b: FloatArray): Float {
        // Mismatched or empty inputs give 0 rather than throwing.
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) {
            dot += a[i].toDouble() * b[i]; na += a[i].toDouble() * a[i]; nb += b[i].toDouble() * b[i]
        }
        val d = sqrt(na * nb)
        return if (d < 1e-12) 0f else (dot / d).toFloat()
    }

    class Voiced(val x: FloatArray, val speechMs: Int, val levelDb: Float)

    /**
     * Compact a capture window to its voiced parts only: [segMs] RMS segments,
     * keep those within [relDb] of the window's peak segment AND at least
     * [floorDb], then join the survivors back-to-back. Where two joined
     * segments were not adjacent, both sides of the seam get a short
     * (up to 1 ms) fade.
     */
    fun voicedOnly(x: FloatArray, sr: Int, floorDb: Float,
                   relDb: Float = 30f, segMs: Int = 20, maxMs: Int = 0): Voiced {
        /**
         * At 16 kHz with segMs 20, seg = 320 samples. Samples past the last whole segment are
         * ignored.
         */
        val seg = sr * segMs / 1000
        if (seg <= 0 || x.size < seg) return Voiced(FloatArray(0), 0, -120f)
        val nSeg = x.size / seg
        val db = FloatArray(nSeg)
        val pw = DoubleArray(nSeg)
        var peak = -200f
        for (i in 0 until nSeg) {
            var s = 0.0
            for (j in i * seg until i * seg + seg) s += x[j].toDouble() * x[j]
            s /= seg; pw[i] = s
            db[i] = (10.0 * kotlin.math.log10(s + 1e-12)).toFloat()
            if (db[i] > peak) peak = db[i]
        }
        /**
         * A segment is kept only if it is no more than relDb below the peak and also not below
         * floorDb.
         */
        val thresh = kotlin.math.max(floorDb, peak - relDb)
        val keepIdx = (0 until nSeg).filter { db[it] >= thresh }
        if (keepIdx.isEmpty()) return Voiced(FloatArray(0), 0, -120f)
        // when capped by maxMs, keep only the most recent voiced segments
        val sel = if (maxMs > 0) maxOf(1, maxMs / segMs) else keepIdx.size
        val idx = if (keepIdx.size > sel) keepIdx.subList(keepIdx.size - sel, keepIdx.size) else keepIdx
        val out = FloatArray(idx.size * seg)
        /**
         * At 16 kHz this is 16 samples, and it is never more than half a segment.
         */
        val fade = kotlin.math.min(seg / 2, kotlin.math.max(1, sr / 1000))
        var levelSum = 0.0
        for ((k, e) in idx.withIndex()) {
            val dst = k * seg
            x.copyInto(out, dst, e * seg, e * seg + seg)
            levelSum += pw[e]
            if (k > 0 && idx[k - 1] != e - 1) {
                for (j in 0 until fade) {
                    // The weight never reaches 0 or 1, so seam samples are attenuated but never
                    // silenced.
                    val w = (j + 1f) / (fade + 1)
                    out[dst + j] *= w
                    // This fades the tail of the previous segment already in out.
                    out[dst - 1 - j] *= w
                }
            }
        }
        /**
         * Level is the mean power of the kept segments before fading.
         */
        val levelDb = (10.0 * kotlin.math.log10(levelSum / idx.size + 1e-12)).toFloat()
        return Voiced(out, idx.size * segMs, levelDb)
    }

    /** Same voice-activity gating as voicedOnly without copying; returns
     *  only the voiced duration in ms. */
    fun speechMs(x: FloatArray, sr: Int, floorDb: Float, relDb: Float = 30f, segMs: Int = 20): Int {
        val seg = sr * segMs / 1000
        if (seg <= 0 || x.size < seg) return 0
        val nSeg = x.size / seg
        val db = FloatArray(nSeg)
        var peak = -200f
        for (i in 0 until nSeg) {
            var s = 0.0
            for (j in i * seg until i * seg + seg) s += x[j].toDouble() * x[j]
            db[i] = (10.0 * kotlin.math.log10(s / seg + 1e-12)).toFloat()
            if (db[i] > peak) peak = db[i]
        }
        val thresh = kotlin.math.max(floorDb, peak - relDb)
        // Unlike voicedOnly, there is no maxMs cap, so every segment that passes is counted.
        return (0 until nSeg).count { db[it] >= thresh } * segMs
    }
}
