/*
 * Converts 48 kHz float blocks to 16 kHz by low-pass FIR filtering and keeping every third
 * filtered sample. The kernel is built once in init. process can copy output frames from the
 * previous block inside the overlap interior, then fills the rest with native code or with
 * filterKotlin. Native code is used only after it matches the Kotlin path bit for bit on a test
 * signal. previousInput and previousOutput change only when advance > 0, so overlap reuse needs
 * consecutive calls with advance set.
 */
package com.ixvirel.calredor

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import calredor.core.matchingInteriorFrames

/**
 * live 降采样:48k→16k。97 阶 Kaiser 窗 sinc 低通 FIR,再 3:1 抽取。
 */
class LiveDecimator {
    private val kernel: FloatArray

    // 上一块的输入/输出,用于复用重叠区
    private var previousInput = FloatArray(0)
    private var previousOutput = FloatArray(0)
    /** NEON 校验结果:null=未测、true=可用、false=禁用 */
    private var nativeVerified: Boolean? = null

    init {
        // 97 taps with half = 48 put the kernel centre at index 48.
        val num = 97
        val half = 48

        // 修正贝塞尔函数 I0 的级数展开(40 项)
        fun besselI0(x: Double): Double {
            // Each step multiplies term by (x/(2k))², summing ((x/2)^k/k!)².
            var sum = 1.0
            var term = 1.0
            for (k in 1..40) {
                val h = x / (2 * k)
                term *= h * h
                sum += term
            }
            return sum
        }

        // sinc 低通(截止 ≈ 0.95/3 × π)乘 Kaiser 窗(β=8)
        val taps = DoubleArray(num) { i ->
            val n = (i - half).toDouble()
            val sinc = if (n == 0.0) {
                1.0
            } else {
                val w = 0.9948376736367678 * n
                sin(w) / w
            }
            // r runs from -1 to 1, so the window is smallest at both ends and largest at the
            // centre; max stops rounding from passing a negative value to sqrt.
            val r = n / half
            0.31666666666666665 * sinc * besselI0(sqrt(max(0.0, 1.0 - r * r)) * 8.0) / besselI0(8.0)
        }
        // 归一化,使 DC 增益为 1
        val sum = taps.sum()
        kernel = FloatArray(num) { (taps[it] / sum).toFloat() }
    }

    /**
     * 48k → 16k。advance > 0 时当前块与上一块重叠 advance 个采样,
     * 重叠区内部的输出直接复用上一次的结果。
     */
    fun process(x: FloatArray, advance: Int = 0): FloatArray {
        val half = kernel.size / 2
        val interior = if (advance > 0) {
            matchingInteriorFrames(previousInput, x, advance, 3, half, half)
        } else {
            IntRange.EMPTY
        }
        // The length truncates, so 1000 inputs give 333 outputs, and output n is centred on input
        // 3n.
        val out = FloatArray(x.size / 3)
        if (!interior.isEmpty()) {
            // The copy is shifted by advance/3 frames: with advance 960, out[k] = previousOutput[k
            // + 320] across the interior.
            previousOutput.copyInto(out, interior.first, interior.first + (advance / 3), interior.last + (advance / 3) + 1)
        }
        if (!processNative(x, out, interior)) filterKotlin(x, out, interior)
        if (advance > 0) { // previousInput 尺寸不变时复用
            val pi = previousInput.takeIf { it.size == x.size } ?: FloatArray(x.size).also { previousInput = it }
            x.copyInto(pi)
            previousOutput = out
        }
        return out
    }

    /**
     * NEON 重采样:首次与 Kotlin 结果逐位比对通过才用;调用失败后不再使用。
     * @return true=已由 NEON 算完。
     */
    private fun processNative(x: FloatArray, y: FloatArray, shared: IntRange): Boolean {
        // CpuPin.qualcomm false, native disabled or an empty output skips native without trying
        // it.
        if (!CpuPin.qualcomm || nativeVerified == false || y.isEmpty()) return false
        if (nativeVerified == null) {
            // 固定测试信号,与 Kotlin 结果逐位一致才启用 NEON
            val vin = FloatArray(384) { (((it * 37) % 59) - 29) / 32f }
            val vkt = FloatArray(128)
            filterKotlin(vin, vkt, IntRange.EMPTY)
            val vnt = FloatArray(128)
            val ok = NeonVocoder.available() && invokeNative(vin, vnt, IntRange.EMPTY) &&
                vkt.indices.all { vkt[it].toRawBits() == vnt[it].toRawBits() }
            nativeVerified = ok
            if (ok) {
                L.i("live 重采样：NEON 校验通过")
            } else {
                L.w("live 重采样：NEON 校验失败，使用 Kotlin")
            }
        }
        if (nativeVerified != true) return false
        if (invokeNative(x, y, shared)) return true
        // One failed call turns native off for this instance, and Kotlin then fills the frames
        // outside shared.
        nativeVerified = false
        L.w("live 重采样：NEON 调用失败，使用 Kotlin")
        return false
    }

    /** @return false = 本地库不可用 */
    private fun invokeNative(x: FloatArray, y: FloatArray, shared: IntRange): Boolean = try {
        // shared is passed as half-open bounds [first, last + 1), or 0 and 0 when it is empty.
        runNative(x, kernel, y, if (shared.isEmpty()) 0 else shared.first, if (shared.isEmpty()) 0 else shared.last + 1)
    } catch (e: LinkageError) {
        false
    }

    /** 纯 Kotlin FIR + 抽取;跳过 shared 区间内的输出帧 */
    private fun filterKotlin(x: FloatArray, y: FloatArray, shared: IntRange) {
        val half = kernel.size / 2
        for (n in y.indices) {
            if (n in shared) continue
            val center = n * 3
            // Taps that fall outside x are skipped, which acts like zero padding near either edge.
            val lo = max(0, center - half)
            val hi = min(x.size - 1, center + half)
            var acc = 0f
            // Index i - center + half maps x[center-48..center+48] onto kernel[0..96].
            for (i in lo..hi) acc += x[i] * kernel[i - center + half]
            y[n] = acc
        }
    }

    private external fun runNative(input: FloatArray, weights: FloatArray, output: FloatArray, leftEnd: Int, rightStart: Int): Boolean
}
