package com.ixvirel.calredor

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * One-tap threshold derivation from speaker's-own recent similarity scores:
 * the pass threshold sits just under the near-worst speech chunk (PCT_PERMILLE
 * of the recent sims, with a margin) so the owner's own voice is unlikely to
 * block.
 */
object VpSuggest {
    const val STEP = 0.05f
    const val HI = 0.70f
    const val LO = 0.25f
    const val MARGIN = STEP
    const val PCT_PERMILLE = 100 // ~10th percentile
    const val MIN_SAMPLES = 20
    const val MAX_SAMPLES = 120

    data class Result(val thr: Float, val low: Float, val median: Float, val n: Int, val clamp: Int)

    fun percentile(sorted: List<Float>, permille: Int): Float {
        require(sorted.isNotEmpty())
        /**
         * The Long math keeps the product from overflowing. Example: 120 samples at 100 permille
         * give index 119*100/1000 = 11.
         */
        val idx = ((sorted.size - 1).toLong() * permille / 1000L).toInt().coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    /** Returns null if there is too little recent evidence. */
    fun suggest(sims: List<Float>): Result? {
        // Non-finite scores are dropped before the MIN_SAMPLES check, so they never count as
        // evidence.
        val xs = sims.filter { it.isFinite() }.sorted()
        if (xs.size < MIN_SAMPLES) return null
        val low = percentile(xs, PCT_PERMILLE)
        val med = percentile(xs, 500)
        // Rounds down to a STEP multiple. The 1e-4 keeps float error from dropping a whole step:
        // low 0.62 gives 0.55.
        val raw = floor((low - MARGIN + 1e-4) / STEP).toFloat() * STEP
        val clamp = when {
            raw < LO -> -1
            raw > HI -> 1
            else -> 0
        }
        val thr = (raw.coerceIn(LO, HI) * 100f).roundToInt() / 100f
        return Result(thr, low, med, xs.size, clamp)
    }
}
