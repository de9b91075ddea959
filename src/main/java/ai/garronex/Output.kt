package ai.garronex

/**
 * The shape of the audio written out.
 *
 * [format] is the sample encoding; [rate] is the sample rate (default 16 kHz); [chunkMs]
 * is how much audio each chunk carries (default 32 ms).
 */
public data class Output(
    val format: Format = Format.F32,
    val rate: Int = 16_000,
    val chunkMs: Int = 32,
)
