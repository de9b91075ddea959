package ai.garronex

import android.content.Context

/** Word-scoped enrollment input. It asks ONLY for spot. Word validity is NOT checked here. */
class EnrollInput internal constructor(context: Context, private val word: Word) : GarronexInput(context, false, null) {
    /**
     * Enrollment loads only the spot model.
     */
    override fun models(): List<String> = listOf("spot")
    override fun spots(): Boolean = true
    /**
     * The chain entry is null, and the enroll entry carries the word's value.
     */
    override fun pipelineOptions(): Map<String, Any?> =
        mapOf("chain" to null, "enroll" to mapOf("word" to word.value))
}
