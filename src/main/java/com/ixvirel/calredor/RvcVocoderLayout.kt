/*
 * Runs an inference callback in fused (true) or separate (false) mode, starting fused when
 * requested. Until one fused result has matched a separate result sample for sample, each call
 * also computes the separate output as a shadow. A native error, a mismatch or a non-finite sample
 * turns fused off for good.
 */
package com.ixvirel.calredor

class RvcVocoderLayout(requested: Boolean) {
    @Volatile
    var fused = requested
        private set

    @Volatile
    private var verified = false

    @Volatile
    var separateTrial = false
        set(value) {
            // Setting true only sticks once fused output is verified; earlier it stays false.
            field = value && canCompare
        }

    val canCompare: Boolean get() = fused && verified

    fun run(infer: (Boolean) -> FloatArray, log: (String) -> Unit): FloatArray {
        if (!fused) return infer(false)
        if (separateTrial) {
            try {
                return infer(false).also { output ->
                    check(output.all { it.isFinite() }) { "invalid-output" }
                }
            } catch (e: IllegalStateException) {
                // After a failed trial, the call goes on down the fused path.
                separateTrial = false
                log("FUSED separate-trial-error=${e.message}")
            }
        }

        val shadow = if (verified) null else infer(false)
        val merged = try {
            infer(true)
        } catch (e: IllegalStateException) {
            fused = false
            log("SEPARATE native-error=${e.message}")
            return shadow ?: infer(false)
        }
        if (shadow != null && !shadow.contentEquals(merged)) {
            fused = false
            log("SEPARATE invalid-output")
            return shadow
        }
        if (!merged.all { it.isFinite() }) {
            fused = false
            log("SEPARATE invalid-output")
            return shadow ?: infer(false)
        }
        if (shadow != null) {
            verified = true
            log("FUSED matchedSamples=${merged.size}")
        }
        return merged
    }
}
