package ai.garronex

/** Turn-taking parameters: a detection threshold and the pause bounds. */
public data class TurnParams(
    val threshold: Double = 0.6,
    val minPause: Double = 0.3,
    val maxPause: Double = 1.5,
) {
    /**
     * These keys are the names the core reads.
     */
    internal fun value(): Map<String, Any> = mapOf("threshold" to threshold, "minPause" to minPause, "maxPause" to maxPause)
}
