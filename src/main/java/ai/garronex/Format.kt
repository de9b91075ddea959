package ai.garronex

/** Sample format: F32 or S16. */
public enum class Format {
    /**
     * F32 holds floating-point samples, S16 holds signed 16-bit integer samples.
     */
    F32,
    S16,
}
