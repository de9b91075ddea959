package ai.garronex

/** How the app uses the engine.
 *
 *  [WAKE] opens only the spotter, plus the timbre model when voiceprints are wanted. */
public enum class Usage {
    CALL, AGENT, WAKE;

    /** The model names to open for this usage. */
    internal fun names(voiceprint: Boolean, typedWords: Boolean): List<String> {
        // Usages other than WAKE always open timbre, whatever voiceprint says. WAKE with
        // typedWords gives [spot, lex].
        val core = if (this == WAKE) listOf("spot") + if (voiceprint) listOf("timbre") else emptyList()
                   else listOf("focus", "cue", "timbre")
        return core + if (typedWords) listOf("lex") else emptyList()
    }
}
