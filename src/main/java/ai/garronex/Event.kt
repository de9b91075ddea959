package ai.garronex

// Events emitted by the speech pipeline.
sealed interface Event {
    /**
     * A plain class rather than a data class, so equality is by identity: two utterances with the
     * same PCM bytes and times are not equal, and hashing never reads the array contents.
     */
    class Utterance(
        val pcm: ByteArray, val start: Double, val end: Double,
        val level: PhraseLevel? = null,
    ) : Event
    /**
     * The reason defaults to null, so a mode change can be emitted without one.
     */
    data class ModeChange(val mode: Mode, val reason: RawReason? = null) : Event
    data class StatusChange(val status: Status) : Event
    data class Mic(val state: MicState) : Event

    /** Speech classified as an interrupt; [at] is when it was decided. */
    data class Interrupt(val start: Double, val at: Double) : Event

    /** Interrupt candidate ended without barge-in. */
    data class InterruptCancel(val start: Double, val end: Double) : Event

    /** Interrupt candidate began. */
    data class InterruptStart(val start: Double) : Event

    /** Speech candidate began; carries no clip. */
    data class SpeechStart(val start: Double) : Event

    /** Speech candidate ended without barge-in; carries no clip. */
    data class SpeechCancel(val start: Double) : Event

    /**
     * Phrase closed, with an optional advisory [level] label.
     */
    data class SpeechEnd(val start: Double, val end: Double, val level: PhraseLevel? = null) : Event

    /**
     * Speech score of a phrase together with named per-stage scores.
     */
    data class HeardScores(val speech: Double, val scores: List<Pair<String, Double>>) : Event

    /**
     * Turn decision: [pause] since the last voiced frame, the latest
     * [probability] and [hesitation] scores, and the time [at].
     */
    data class Turn(
        val pause: Double,
        val probability: Double,
        val hesitation: Double,
        val at: Double,
    ) : Event

    /**
     * Closed turn spanning [start] to [end], with its [probability] and
     * [hesitation] scores and the time [at].
     */
    data class TurnEnd(
        val start: Double,
        val end: Double,
        val probability: Double,
        val hesitation: Double,
        val at: Double,
    ) : Event

    /** A newly learned voiceprint. */
    data class VoiceprintLearned(val voiceprint: Voiceprint) : Event

    /** Diagnostic event envelope. */
    data class Diag(
        val code: String, val level: String,
        val data: Map<String, Any?> = emptyMap(),
    ) : Event

    /**
     * Diagnostic trace for one classified event. [rows] is the per-stage
     * breakdown, one map per stage.
     */
    data class Trace(val rows: List<Map<String, Any?>>) : Event

    /**
     * The generated equals and hashCode compare the audio array by reference, not by its samples,
     * so two results with identical samples are unequal unless they share the same array instance.
     */
    data class Enrolled(
        val word: Word?,
        val takes: List<Take>,
        val warnings: List<Warning>,
        val audio: FloatArray?,
        val error: String?,
    ) : Event

    data class Learn(val progress: Double) : Event
}
