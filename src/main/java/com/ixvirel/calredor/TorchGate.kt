/*
 * Gates each audio packet in the frequency domain. The packet is mirror-padded, cut into
 * overlapping windowed frames, transformed, masked per bin against a running noise model, smoothed
 * and rebuilt by overlap-add. The noise model (nMean, nVar) lives in the instance and carries over
 * between process calls, so successive packets keep refining one model. Scratch arrays come from a
 * Workspace kept for the last packet length, and a packet of another length replaces it.
 */
package com.ixvirel.calredor

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Overlap-add adaptive STFT noise gate.
 * Streaming: per packet, track a per-bin noise mean/variance in dB (the mean starts from the 20th percentile
 * of the first packet), gate each bin to [1 - prop..1] depending on whether it exceeds mean + nStd * sqrt(var),
 * smooth the mask in freq & time, then synthesize with Hann analysis/synthesis window + OLA.
 */
class TorchGate(
    private val sr: Int = 48000,
    private val nFft: Int = 2048,
    private val prop: Float = 0.9f,
    private val nStd: Float = 2.5f,
    freqSmoothHz: Float = 100f,
    timeSmoothMs: Float = 50f,
) {
    /**
     * Quarter-frame hop gives 75% overlap, for example 512 samples at nFft 2048.
     */
    private val hop = nFft / 4
    /**
     * A real input has nFft/2+1 distinct bins, which is 1025 at the defaults.
     */
    private val nBin = nFft / 2 + 1
    private val win = FloatArray(nFft) { (0.5 - 0.5 * cos(2 * Math.PI * it / nFft)).toFloat() }   // Hann
    /**
     * At the defaults this is 100 / (48000 / 1024) = 2.13, truncated to 2, so tri(2) yields 5
     * weights.
     */
    private val kF = tri((freqSmoothHz / (sr / (nFft / 2f))).toInt())
    /**
     * Each frame step is 512 * 1000 / 48000 = 10.67 ms, so 50 / 10.67 = 4.69 truncates to 4.
     */
    private val kT = tri((timeSmoothMs / (hop * 1000f / sr)).toInt())
    private val cosT = DoubleArray(nFft / 2); private val sinT = DoubleArray(nFft / 2)
    /**
     * These are the twiddles e^(-2πi·k/nFft) for k < nFft/2, shared by the forward and inverse
     * transforms.
     */
    init { for (i in 0 until nFft / 2) { val a = -2 * Math.PI * i / nFft; cosT[i] = cos(a); sinT[i] = sin(a) } }
    /**
     * This stays null until the first long-enough packet seeds it from a percentile.
     */
    private var nMean: FloatArray? = null
    /**
     * Initial per-bin noise variance, in dB squared; reset restores the same value.
     */
    private val nVar = FloatArray(nBin) { 30f }
    /**
     * Bit-reversal table; the log2 from numberOfTrailingZeros is only right when nFft is a power
     * of two.
     */
    private val rev = IntArray(nFft).also { r ->
        val bits = Integer.numberOfTrailingZeros(nFft)
        for (i in 0 until nFft) r[i] = Integer.reverse(i).ushr(32 - bits)
    }

    /**
     * For n < 1 it returns one weight, which means no smoothing. Otherwise the weights are
     * normalized to sum 1, so smoothing keeps the mask level.
     */
    private fun tri(n: Int): FloatArray {
        if (n < 1) return floatArrayOf(1f)
        val a = FloatArray(n + 1) { it / n.toFloat() }
        val b = FloatArray(n + 2) { 1f - it / (n + 1f) }
        val c = (a + b).copyOfRange(1, (a + b).size - 1)
        val s = c.sum(); for (i in c.indices) c[i] /= s; return c
    }

    /**
     * In-place iterative radix-2 transform. With inv set, only the twiddle sign flips and nothing
     * is scaled, so process divides by nFft itself.
     */
    private fun fft(re: DoubleArray, im: DoubleArray, inv: Boolean) {
        val n = nFft
        for (i in 0 until n) {
            val j = rev[i]
            // The j > i test swaps each pair once instead of twice.
            if (j > i) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        while (len <= n) {
            val half = len / 2; val step = n / len
            var i = 0
            while (i < n) {
                for (j in 0 until half) {
                    // Indexing with j*step turns the length-nFft table into the twiddles of the
                    // current stage.
                    val wr = cosT[j * step]; val wi = if (inv) -sinT[j * step] else sinT[j * step]
                    val ur = re[i + j + half]; val ui = im[i + j + half]
                    val vr = ur * wr - ui * wi; val vi = ur * wi + ui * wr
                    re[i + j + half] = re[i + j] - vr; im[i + j + half] = im[i + j] - vi
                    re[i + j] += vr; im[i + j] += vi
                }
                i += len
            }
            len = len shl 1
        }
    }

    /** Reset noise model (call when the stream restarts). */
    fun reset() { nMean = null; for (i in nVar.indices) nVar[i] = 30f }

    /** `x` → denoised, same length, into a new array. */
    fun process(x: FloatArray, learnFrom: Int = 0): FloatArray = process(x, learnFrom, FloatArray(x.size))

    /** `x` → denoised, same length. Reuses preallocated STFT buffers across packets. */
    fun process(x: FloatArray, learnFrom: Int = 0, output: FloatArray): FloatArray {
        val T = x.size; require(output.size == T)
        // Reflection padding reads x[pad], so shorter packets are copied through as they are and
        // leave the noise model untouched.
        if (T < nFft / 2 + 1) { if (x !== output) x.copyInto(output); return output }
        val pad = nFft / 2
        val workspace = workspace?.takeIf { it.length == T } ?: Workspace(T).also { this.workspace = it }
        val xp = workspace.padded
        x.copyInto(xp, pad)
        // The reflection skips the edge sample. With pad 1024, xp[0] = x[1024] and xp[1023] =
        // x[1], and at the end xp[pad+T] = x[T-2].
        for (i in 0 until pad) { xp[i] = x[pad - i]; xp[pad + T + i] = x[T - 2 - i] }
        val frames = workspace.frames
        val spR = workspace.spectrumRe; val spI = workspace.spectrumIm
        val mask = workspace.mask
        val re = workspace.re; val im = workspace.im

        // STFT
        for (f in 0 until frames) {
            val s = f * hop
            for (n in 0 until nFft) { re[n] = (xp[s + n] * win[n]).toDouble(); im[n] = 0.0 }
            fft(re, im, false)
            for (b in 0 until nBin) {
                spR[f][b] = re[b].toFloat(); spI[f][b] = im[b].toFloat()
                // A small epsilon keeps log10 finite when a bin is exactly zero.
                mask[f][b] = (20.0 * Math.log10(sqrt(re[b] * re[b] + im[b] * im[b]) + 1.1920929e-7)).toFloat()
            }
        }
        // initial noise floor: 20th percentile per bin
        var mean = nMean
        if (mean == null) {
            val tmp = FloatArray(frames); mean = FloatArray(nBin)
            // The index is frames/5; for example, 10 frames take sorted[2] as the starting floor.
            for (b in 0 until nBin) { for (f in 0 until frames) tmp[f] = mask[f][b]; tmp.sort(); mean[b] = tmp[frames / 5] }
            nMean = mean
        }
        val m = mean
        // learnFrom is a sample offset, and pad - nFft/2 is 0. So learnFrom 1500 gives frame 2,
        // and earlier frames are gated but do not update the model.
        val startF = ((learnFrom + pad - nFft / 2) / hop).coerceIn(0, frames)
        for (f in 0 until frames) { val r = mask[f]; for (b in 0 until nBin) {
            val xdB = r[b]; val thr = m[b] + nStd * sqrt(nVar[b]); val e = xdB - m[b]
            // A bin above the threshold keeps gain 1, otherwise it gets 1 - prop, for example 0.1.
            r[b] = 1f + prop * ((if (xdB > thr) 1f else 0f) - 1f)
            // The mean falls quickly (0.1) toward quieter frames and rises slowly (0.002).
            // Variance is updated only within 12 dB of the mean, and each step is clamped to ±1
            // dB².
            if (f >= startF) { m[b] += (if (e < 0) 0.1f else 0.002f) * e
                if (e < 12f) { nVar[b] = (nVar[b] + 0.02f * (e * e - nVar[b]).coerceIn(-50f, 50f)) } }
        } }
        // freq smooth
        val row = workspace.row
        val kf = kF.size / 2
        for (f in 0 until frames) { val r = mask[f]; row.fill(0f)
            // Offsets that fall past either end reuse the edge bin r[0] or r[nBin-1].
            for (k in kF.indices) { val d = k - kf; val s = (-d).coerceIn(0, nBin); val e = (nBin - d).coerceIn(0, nBin); val c = kF[k]
                for (i in 0 until s) row[i] += c * r[0]; for (i in s until e) row[i] += c * r[i + d]; for (i in e until nBin) row[i] += c * r[nBin - 1] }
            row.copyInto(r) }
        // time smooth, then inverse STFT with overlap-add
        val kt = kT.size / 2
        val out = workspace.output
        out.fill(0.0)
        val den = workspace.windowSum
        for (f in 0 until frames) { row.fill(0f)
            // Frame indices are clamped, so the first and last frames repeat their own mask.
            for (j in kT.indices) { val idx = (f + j - kt).coerceIn(0, frames - 1); val c = kT[j]; val r = mask[idx]; for (b in 0 until nBin) row[b] += c * r[b] }
            for (b in 0 until nBin) { val mg = row[b]; re[b] = (spR[f][b] * mg).toDouble(); im[b] = (spI[f][b] * mg).toDouble() }
            // Mirroring the conjugates makes the spectrum Hermitian, so the inverse is real and
            // only re is read.
            for (b in 1 until nFft / 2) { re[nFft - b] = re[b]; im[nFft - b] = -im[b] }
            im[0] = 0.0; im[nFft / 2] = 0.0
            fft(re, im, true); val s = f * hop
            // Dividing by nFft completes the inverse, and a second Hann window is applied before
            // overlap-add.
            for (n in 0 until nFft) out[s + n] += (re[n] / nFft) * win[n]
        }
        // Dividing by the summed squared windows restores unit gain wherever the mask is 1.
        // Samples with almost no window weight become 0.
        for (i in output.indices) { val dn = den[i + pad]; output[i] = if (dn > 1e-8) (out[i + pad] / dn).toFloat() else 0f }
        return output
    }

    private var workspace: Workspace? = null

    private inner class Workspace(val length: Int) {
        /**
         * For example, T = 4800 gives 10 frames; the last starts at 4608 and ends at 6656, within
         * the 6848 padded samples.
         */
        val frames = length / hop + 1
        val padded = FloatArray(length + nFft)
        val spectrumRe = Array(frames) { FloatArray(nBin) }
        val spectrumIm = Array(frames) { FloatArray(nBin) }
        val mask = Array(frames) { FloatArray(nBin) }
        val re = DoubleArray(nFft)
        val im = DoubleArray(nFft)
        val row = FloatArray(nBin)
        val output = DoubleArray(padded.size)
        /**
         * The window normalization depends only on the length, so it is built once per Workspace.
         */
        val windowSum = DoubleArray(padded.size).also { denominator ->
            for (frame in 0 until frames) {
                val offset = frame * hop
                for (i in win.indices) denominator[offset + i] += (win[i] * win[i]).toDouble()
            }
        }
    }
}
