package calredor.core

// Centraliza parâmetros de streaming e flags de debug.
data class RvcConfig(
    /** Taxa de saída do áudio processado em Hz. */
    val outSampleRate: Int = 40_000,

    /** Parâmetros de pitch/morfismo. */
    val pitchShiftSemitones: Float = 0f,
    val indexRate: Float = 0.3f,
    val protect: Float = 0.33f,

    /** Streaming e determinismo. */
    val sid: Int = 0,
    val overlapFrames: Int = 64,
    val topK: Int = 8,
    val threads: Int = 8,
    val seed: Long = 1234L,

    /** Depuração. */
    val captureDebug: Boolean = false
)
