/*
 * Creates a WordEnrollment for the text and languages, with an empty language list by default.
 */
package ai.garronex

import android.content.Context

/** Entry point for word enrollment. */
object Spot {
    @JvmStatic
    @JvmOverloads
    fun enroll(context: Context, text: String, lang: List<String> = emptyList()): WordEnrollment {
        return WordEnrollment(context, text, lang)
    }
}
