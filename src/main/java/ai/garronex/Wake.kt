package ai.garronex

/** One detected word. [audio] is the utterance when present; [voice] is the
 *  voice score when present.
 */
data class Wake(
    val word: String,
    val score: Double,
    val threshold: Double,
    val context: String,
    val start: Double,
    val end: Double,
    val audio: FloatArray? = null,
    val voice: Double? = null,
) : Event {
    companion object {
        /**
         * Missing required fields throw on the cast; audio must already be a FloatArray, and a
         * missing or null voice becomes null.
         */
        fun of(v: Map<String, Any?>) =
            Wake(
                v.str("word"),
                (v["score"] as Number).toDouble(),
                (v["threshold"] as Number).toDouble(),
                v.str("context"),
                (v["start"] as Number).toDouble(),
                (v["end"] as Number).toDouble(),
                v["audio"] as FloatArray?,
                (v["voice"] as Number?)?.toDouble(),
            )
    }
}
