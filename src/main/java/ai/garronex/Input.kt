/*
 * Defines fixed timing and size constants for audio input and builds the nested option map that
 * configures the agent pipeline from caller options, an optional voiceprint and an output map.
 */
package ai.garronex

private const val HOP = 256
private const val HELD_AUDIO = 16_777_216L
private const val OVERLOAD_MS = 250.0
private const val RETRY_MS = 10_000L
private const val RETRY_MAX_MS = 160_000L
private const val STABLE_MS = 60_000L
private const val MODELS_RETRY_MS = 5_000L
private const val MODELS_RETRY_MAX_MS = 60_000L
private const val TIMING_HOPS = 125
private const val HINT_TARGET_NS = 4_000_000L

// a string not starting with '{' is typed text rather than JSON
internal fun typed(w: Any?): Boolean =
    w is String && !w.trimStart().startsWith("{")

/**
 * A missing print puts a null embedding in chain; wake becomes a flag that is true only when
 * opts.wake is non-null, while gate, stats and interrupt are fixed whatever opts holds.
 */
internal fun agentPipelineOptions(
    opts: AgentOptions,
    print: Voiceprint?,
    output: Map<String, Any?>,
    sample: FloatArray? = null,
    learn: Boolean = false,
): Map<String, Any?> = mapOf(
    "chain" to mapOf(
        "gate" to false,
        "normalize" to true,
        "strength" to 1.0,
        "print" to print?.embedding,
        "sample" to sample,
        "levels" to true,
        "near" to opts.near,
    ),
    "learn" to learn,
    "keepRecent" to opts.keepRecent,
    "trace" to opts.trace,
    "stats" to true,
    "output" to output,
    "turn" to opts.turn.value(),
    "interrupt" to true,
    "wake" to (opts.wake != null),
    "onlyMyVoice" to opts.onlyMyVoice,
)
