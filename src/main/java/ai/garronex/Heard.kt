package ai.garronex

/** What [Listener.push] decides. */
public data class Heard(
    /** Where in the stream, in hops. */
    val step: Long,
    /** Speech score, or null. */
    val speech: Double?,
    /** Every word's score. */
    val scores: List<Pair<String, Double>>,
    /** The words that woke. */
    val wakes: List<Wake>,
)
