/*
 * Holds one scored take; of builds it from a decoded map, casting each field and throwing when a
 * key is missing or mistyped.
 */
package ai.garronex

/** A scored spoken take, with its span and pronunciation. */
public data class Take(
    val score: Double,
    val ok: Boolean,
    val start: Double,
    val end: Double,
    val pronunciation: String,
) : Event {
    companion object {
        fun of(v: Map<String, Any?>): Take = Take(
            (v["score"] as Number).toDouble(), v["ok"] as Boolean,
            (v["start"] as Number).toDouble(), (v["end"] as Number).toDouble(),
            str(v, "pronunciation"),
        )
    }
}
