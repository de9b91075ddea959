/*
 * Four speech endpoint settings, each with a default.
 */
package ai.garronex

/** Speech endpoint tuning. */
data class SpeechParams(
    val confidence: Double = 0.5,
    val exitConfidence: Double = 0.1,
    val startSecs: Double = 0.2,
    val stopSecs: Double = 0.6,
) {
    /**
     * Returns all four fields in a map keyed by each property's name, visible only inside the
     * module.
     */
    internal fun value(): Map<String, Any> = mapOf(
        "confidence" to confidence,
        "exitConfidence" to exitConfidence,
        "startSecs" to startSecs,
        "stopSecs" to stopSecs,
    )
}
