/*
 * Decides, once per hop of hopMs, whether to duck residual echo in the microphone signal, and by
 * how many dB. Each step call smooths the reference and mic levels in the power domain and keeps a
 * history of the smoothed reference. It tracks running means, variances and a lagged covariance,
 * and takes the best-correlated lag as the echo delay. The reference level aligned to that lag
 * drives the ERLE engage/release timers and the coupling estimate used to detect near-end talk.
 * The gain then ramps toward -maxDuckDb or 0. reset clears all detector state but not the
 * statistics counters, which only clearStats zeroes.
 */
package com.ixvirel.calredor

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 依据参考电平与 ERLE 决定是否压低（duck）麦克风中的残余回声。
 *
 *  - 对齐后的参考电平在 [activeDb] 以上视为「回声段」；ERLE 持续低于 [trigErleDb] 达 [trigMs] 时接管，
 *    持续不低于 [relErleDb] 达 [relMs] 时释放。
 *  - 在线求平滑后麦与参考 dB 包络的互相关，得到延迟 [lag] 与相关系数 [corr]；并跟踪麦-参考耦合量 [couplingDb]。
 *  - 麦明显高于按耦合预测的回声电平时判为近端说话，[nearHoldMs] 内不压低。
 */
class AecDuck(
    private val hopMs: Int = 10,
    private val activeDb: Float = -50f,
    private val trigErleDb: Float = 3f,
    private val relErleDb: Float = 6f,
    private val trigMs: Int = 2000,
    private val relMs: Int = 1500,
    val maxDuckDb: Float = 8f,
    private val nearMarginDb: Float = 5f,
    private val nearHoldMs: Int = 400,
    private val holdMs: Int = 60,
    private val minCorr: Float = 0.40f,
    val maxLagFrames: Int = 50,
    private val attackDb: Float = 2f,
    private val releaseDb: Float = 2f,
    private val smoothFrames: Int = 3,
    private val couplingQ: Float = 0.3f,
) {
    var engaged = false; private set
    var gainDb = 0f; private set
    var lag = 0; private set
    var corr = 0f; private set
    var couplingDb = Float.NaN; private set
    var lastDiff = Float.NaN; private set
    var lastAlignedRefDb = FLOOR; private set
    var lastNear = false; private set
    var lastEchoDom = false; private set

    var engages = 0
    var duckFrames = 0
    var duckDbSum = 0.0
    var maxDuck = 0f
    var nearCount = 0
    var spareFrames = 0

    private var okMs = 0
    private var lowMs = 0
    private var holdLeft = 0
    private var nearLeft = 0
    /**
     * refWi indexes both refW and micW, so both windows always hold the same frames.
     */
    private val refW = DoubleArray(smoothFrames); private var refWi = 0
    private val micW = DoubleArray(smoothFrames)
    /**
     * Four slots beyond maxLagFrames let refAt reach lag maxLagFrames+2, the top of the alignment
     * window, without landing on the newest frame.
     */
    private val refHist = FloatArray(maxLagFrames + 4); private var hi = 0
    private var nst = 0
    /**
     * Running means and variances of the smoothed dB levels; a variance of 1 keeps the first
     * normalisation finite.
     */
    private var rM = 0.0; private var rV = 1.0; private var mM = 0.0; private var mV = 1.0
    private val cxy = DoubleArray(maxLagFrames + 1)

    init { reset() }

    fun clearStats() { engages = 0; duckFrames = 0; duckDbSum = 0.0; maxDuck = 0f; nearCount = 0; spareFrames = 0 }

    fun reset() {
        engaged = false; gainDb = 0f; okMs = 0; lowMs = 0; holdLeft = 0; nearLeft = 0
        refW.fill(0.0); refWi = 0; micW.fill(0.0); refHist.fill(FLOOR); hi = 0
        nst = 0; rM = 0.0; rV = 1.0; mM = 0.0; mV = 1.0; cxy.fill(0.0)
        lag = 0; corr = 0f; couplingDb = Float.NaN
        lastNear = false; lastEchoDom = false; lastAlignedRefDb = FLOOR; lastDiff = Float.NaN
    }

    companion object { const val FLOOR = -90f
        /** PCM16 帧电平 dBFS（能量按 32768² 归一化） */
        fun levelDb(x: ShortArray, n: Int): Float {
            var e = 0.0
            for (i in 0 until n) { val v = x[i].toDouble(); e += v * v }
            // Mean square is divided by 32768², so a full-scale square wave gives about 0 dB, and
            // 1e-12 keeps the log finite on silence. Unlike toDb, the result is not clamped to
            // FLOOR.
            return (10.0 * log10(e / maxOf(1, n) / 1073741824.0 + 1e-12)).toFloat()
        }
    }

    private fun refAt(l: Int): Float {
        val L = refHist.size
        // The double modulo keeps the index non-negative: with hi=0, l=0 and L=54, -1 % 54 is -1,
        // then +54 and % 54 give 53.
        return refHist[(((hi - 1 - l) % L) + L) % L]   // 最新为 hi-1；差 l 的帧
    }

    // 功率 -> dB，下限 FLOOR
    private fun toDb(power: Double): Float = maxOf(FLOOR, (10.0 * log10(power + 1e-12)).toFloat())

    /**
     * @return 本帧 engaged 是否改变（allowed 为 false 时若处于接管状态则释放并返回 true）。
     */
    fun step(refDb: Float, micDb: Float, erleDb: Float, allowed: Boolean): Boolean {
        val rRaw = refDb.toDouble(); val mRaw = micDb.toDouble()
        // Levels are clamped at -90 dB and averaged as power over smoothFrames frames, then
        // converted back to dB.
        refW[refWi] = Math.pow(10.0, maxOf(rRaw, -90.0) / 10.0)
        micW[refWi] = Math.pow(10.0, maxOf(mRaw, -90.0) / 10.0)
        refWi = (refWi + 1) % smoothFrames
        val rS = toDb(refW.average())
        val mS = toDb(micW.average())
        refHist[hi] = rS; hi = (hi + 1) % refHist.size

        // Lag and correlation update only while either smoothed level is above activeDb, so
        // silence keeps the last estimate.
        if (rS > activeDb || mS > activeDb) {
            // For the first 200 active frames a = 1/(n+1) gives an exact running average (the
            // first frame sets the mean to the sample); after that a fixed 0.005 makes it
            // exponential.
            val a = if (nst < 200) 1.0 / (nst + 1.0) else 0.005
            nst++
            val rd = rS.toDouble(); val md = mS.toDouble()
            val dm = md - mM; mM += a * dm; mV += a * ((md - mM) * (md - mM) - mV)
            val dr = rd - rM; rM += a * dr; rV += a * ((rd - rM) * (rd - rM) - rV)
            for (l in 0..maxLagFrames) {
                val dc = md - mM; val rr = refAt(l) - rM
                // cxy[l] is the covariance of the current mic deviation with the reference l
                // frames earlier, so the chosen lag is how far the mic trails the reference.
                cxy[l] += a * (dc * rr - cxy[l])
            }
            val sg = sqrt(maxOf(1e-6, rV * mV))
            // Strict > keeps the smallest lag on ties.
            var bc = -2.0; var bl = 0
            for (l in 0..maxLagFrames) {
                val r = cxy[l] / sg
                if (r > bc) { bc = r; bl = l }
            }
            lag = bl; corr = bc.toFloat()
        }

        val rNear = refAt(lag)
        var rBest = FLOOR
        // The aligned reference is the loudest frame within ±2 of the lag, clamped to
        // 0..maxLagFrames+2; for lag 0 that is frames 0, 1 and 2.
        var l = maxOf(0, lag - 2)
        val l2 = minOf(maxLagFrames + 2, lag + 2)
        while (l <= l2) { rBest = maxOf(rBest, refAt(l)); l++ }
        val rAligned = rBest
        val refActive = rAligned >= activeDb
        lastAlignedRefDb = rAligned

        lastDiff = if (rNear >= activeDb) (mS - rNear) else Float.NaN
        // Coupling moves in fixed steps, down by 1-couplingQ dB and up by couplingQ dB. With
        // couplingQ=0.3 it settles where 70% of the differences lie above it. For example, a
        // coupling of -20 and a difference of -25 give -20.7.
        if (rNear >= activeDb + 10f) {
            val diff = mS - rNear
            couplingDb = if (couplingDb.isNaN()) diff
                       else if (diff < couplingDb) couplingDb - (1 - couplingQ) * 1f
                       else couplingDb + couplingQ * 1f
        }

        // 投票：erle dB 用于 ERLE / 连续掉线计时
        val ev: Boolean = if (!allowed) { lowMs = 0; okMs = 0; if (engaged) { engaged = false; true } else false
        } else if (refActive) {
            // Timers advance only while the aligned reference is active; inactive frames leave
            // them as they are rather than resetting them.
            if (!engaged) {
                // With hopMs=10 and trigMs=2000, engaging needs 200 consecutive active frames with
                // ERLE below trigErleDb; any better frame restarts the count.
                lowMs = if (erleDb < trigErleDb) lowMs + hopMs else 0
                if (lowMs >= trigMs) { engaged = true; engages++; okMs = 0; true } else false
            } else {
                okMs = if (erleDb >= relErleDb) okMs + hopMs else 0
                if (okMs >= relMs) { engaged = false; lowMs = 0; true } else false
            }
        } else false

        // 麦明显高于按耦合预测的回声电平 → 近端说话
        val predRaw = if (!couplingDb.isNaN()) (maxOf(rNear, rAligned - 3f) + couplingDb) else Float.NaN
        val predOk = !predRaw.isNaN()
        // Taking the raw mic level as well as the smoothed one lets a speech onset register before
        // smoothing catches up.
        val dtVote = refActive && predOk && maxOf(mS, micDb) > predRaw + nearMarginDb
        if (dtVote) {
            nearLeft = nearHoldMs
            // nearCount counts only rising edges of near-end votes that occur while engaged.
            if (engaged && !lastNear) nearCount++
        } else if (nearLeft > 0) nearLeft -= hopMs
        lastNear = dtVote
        val dtHeld = nearLeft > 0

        val dom = engaged && refActive && predOk && corr >= minCorr && !dtVote && !dtHeld
        lastEchoDom = dom
        // 回声主导结束后再保持 holdMs
        if (dom) holdLeft = holdMs else if (holdLeft > 0) holdLeft -= hopMs
        val hLeft = holdLeft

        if (engaged && refActive && !dom) spareFrames++
        val target = if (engaged && !dtHeld && (dom || hLeft > 0)) -maxDuckDb else 0f
        gainDb = if (!dtHeld) {
            // The gain moves by at most attackDb or releaseDb per frame, so going from 0 to -8 dB
            // at 2 dB per frame takes 4 frames. Near-end hold snaps the gain straight to 0.
            if (target < gainDb) maxOf(target, gainDb - attackDb) else minOf(target, gainDb + releaseDb)
        } else 0f
        // Duck statistics count only frames attenuated by more than 0.5 dB.
        if (gainDb < -0.5f) { duckFrames++; duckDbSum += -gainDb; maxDuck = maxOf(maxDuck, -gainDb) }
        return ev
    }
}
