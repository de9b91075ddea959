/*
 * Realtime policy helpers for tier stepping, output length fitting and backend labels.
 */
package com.ixvirel.calredor

internal fun nextRvcTier(
    tier: Int,
    cropped: Boolean,
    blockMs: Int,
    protectStandard: Boolean = false,
): RvcTierStep = when {
    // Only tier 0 or 3, or tier 1 with protectStandard, may step. For example, tier 2 always gives
    // NONE.
    tier != 0 && tier != 3 && !(tier == 1 && protectStandard) -> RvcTierStep.NONE
    cropped && blockMs < 500 -> RvcTierStep.UNCROP
    blockMs < 500 -> RvcTierStep.LARGER_MODEL
    else -> RvcTierStep.NONE
}

/**
 * Longer waves keep their tail: 10 samples with 4 needed keep indices 6..9. Shorter waves are
 * left-padded with zeros.
 */
internal fun fitRvcOutput(wave: FloatArray, needed: Int): FloatArray = when {
    wave.size == needed -> wave
    wave.size > needed -> wave.copyOfRange(wave.size - needed, wave.size)
    else -> FloatArray(needed).also { wave.copyInto(it, needed - wave.size) }
}

internal fun rvcBackendLabel(
    vocKind: String?,
    residentOrt: Boolean,
    graph: String?,
): String = when {
    vocKind == "NPU" && !residentOrt -> "NPU"
    vocKind == "NEON" && !residentOrt -> "NEON fp16"
    // A graph file ending in "_qdq.onnx" is labelled int8.
    graph?.endsWith("_qdq.onnx") == true -> "ORT int8 整图"
    else -> "ORT 整图"
}

// True when the tier can no longer rise.
internal fun atLastRvcTier(tier: Int, blockMs: Int, noLargerModel: Boolean): Boolean =
    tier == 2 || blockMs >= 500 || noLargerModel

internal fun rvcCanUseNeon(vocoder: Int): Boolean = vocoder == 0 || vocoder == 2
