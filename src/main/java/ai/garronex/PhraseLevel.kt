package ai.garronex

/**
 * Loudness readings of one scored phrase, in dB: [voiceDb] and [refDb] may be absent.
 */
public data class PhraseLevel(
    val voiceDb: Double?,
    val noiseDb: Double,
    val refDb: Double?,
)
