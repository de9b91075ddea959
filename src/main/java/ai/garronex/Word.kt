package ai.garronex

/** A compiled word, as data. */
class Word internal constructor (
    /** The word's JSON fields. */
    internal val value: Map<String, Any?>,
    /** Warnings reported when the word was compiled. */
    val warnings: List<Warning> = emptyList(),
) {
    override fun toString(): String = "Word(\"${text}\", ${phonemes.map { it.ipa }})"
    /** The Word as JSON. */
    fun toJson(): String = Json.stringify(value)
    companion object {
        /** Reads a Word written by [toJson]; null when it no longer fits this Spot, so compile that word again. */
        @JvmStatic fun fromJson(json: String): Word? =
            Values.decode(Native.word(Values.encode(Json.parse(json)))).let { if (it == null) null else Word(obj(it)) }
        internal fun of(w: Any?): Word = when (w) {
            is Word -> w
            is String -> fromJson(w) ?: throw GarronexException("word.outdated",
                "Compiled for another Spot: compile \"${(Json.parse(w) as? Map<*, *>)?.get("text") ?: ""}\" again.")
            else -> throw IllegalArgumentException("a Word or its JSON")
        }
    }
    /** The word's text. */
    val text: String get() = str(value, "text")
    /** The word's languages. */
    val lang: List<String> get() = arr(value["lang"]).map { it as String }
    /**
     * Rebuilt from value on every access; each p is widened to Double, e.g. an Int 1 becomes 1.0.
     */
    val phonemes: List<Pronunciation> get() = arr(value["phonemes"]).map { e ->
        val m = obj(e)
        Pronunciation(str(m, "ipa"), (m["p"] as Number).toDouble())
    }
    /** The word's thresholds, by name. */
    val thresholds: Map<String, Double> get() = obj(value["thresholds"]).mapValues { (it.value as Number).toDouble() }
    /** Whether the word has been calibrated. */
    val calibrated: Boolean get() = value["calibrated"] as Boolean
    val chain: String get() = str(value, "chain")
}
