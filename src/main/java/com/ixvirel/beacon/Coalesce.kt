package com.ixvirel.beacon

import org.json.JSONObject
import kotlin.math.abs

/**
 * Client-side duplicate coalescing, run over the batch at flush time.
 *
 *  - Events with the same name, the same day and an identical set of user properties collapse into one event.
 *  - The merged event carries the summed count in `_n`, the latest end stamp in `_te` and the earliest start as `t`.
 *
 * Events are left untouched when they cannot be merged safely: excluded names, events without a numeric `t`,
 * events with more user properties than the budget, and events with property values that cannot be compared
 * exactly. Order is preserved otherwise, and the input list is returned as-is when nothing merges.
 */
internal object Coalesce {
    const val COUNT = "_n"
    const val END = "_te"

    /** The maximum number of properties the server accepts on one event. */
    internal const val SERVER_MAX_PROPS = 10

    /** Auto-captured markers that always flow verbatim: launches, crashes, and ad view/click events. */
    val EXCLUDED: Set<String> = setOf(
        "\$launch", "\$crash", "\$slot_view", "\$slot_click", "\$banner_view", "\$banner_click"
    )

    /**
     * Rewrite an ordered batch, collapsing duplicates. Returns [events] unchanged when nothing merges.
     * [maxUserProps] is the user-property budget (the server cap minus the two synthetic markers `_n` and `_te`);
     * [excluded] names are never coalesced.
     */
    fun merge(
        events: List<JSONObject>,
        maxUserProps: Int = SERVER_MAX_PROPS - 2,
        excluded: Set<String> = EXCLUDED,
    ): List<JSONObject> {
        // Fewer than two events cannot hold a duplicate, so the input list is returned unchanged.
        if (events.size < 2) return events

        val out = ArrayList<JSONObject>(events.size)
        // Fingerprint -> index in [out] of the first event with that fingerprint.
        val anchor = HashMap<String, Int>()
        var changed = false

        for (e in events) {
            val fp = key(e, maxUserProps, excluded)
            val idx = if (fp == null) null else anchor[fp]
            if (fp == null) {
                out.add(e)
            } else if (idx == null) {
                // The event's index in out is recorded before it is added, so later duplicates
                // replace it in place and the merged event keeps the first occurrence's position.
                anchor[fp] = out.size
                out.add(e)
            } else {
                out[idx] = combine(out[idx], e)
                changed = true
            }
        }
        // When nothing merged, the original list instance is returned, not the copy.
        return if (changed) out else events
    }

    /**
     * The merge fingerprint, or null when the event is not eligible.
     *
     * Built from the length-prefixed name, the day of `t`, and the key-sorted, length-prefixed canonical user
     * properties (`_n` and `_te` are left out, as they are rewritten by the merge).
     */
    internal fun key(e: JSONObject, maxUserProps: Int, excluded: Set<String>): String? {
        val name = e.optString("n", "")
        if (name.isEmpty() || name in excluded) return null
        // Only events with a numeric `t` get a fingerprint, so the unchecked `Number` casts in end
        // and combine rely on this check.
        val t = (e.opt("t") as? Number) ?: return null
        val p = e.optJSONObject("p") ?: JSONObject()

        // User properties = all minus the two synthetic markers. Over the budget ⇒ ineligible.
        val keys = ArrayList<String>()
        for (k in p.keys()) if (k != COUNT && k != END) keys.add(k)
        // The limit leaves room for the `_n` and `_te` that a merge adds to the properties.
        if (keys.size > maxUserProps) return null
        keys.sort()

        // Length-prefixed name + day(t), then `|${LEN(k)}:${k}=${LEN(v)}:${v}` per property. The length framing
        // keeps a key or value containing `|` from aliasing a different property set.
        val sb = StringBuilder()
        sb.append(name.length).append(':').append(name).append('|')
        // Whole days in a fixed UTC+8 offset, floored so that times before 1970 land on the right day.
        val shifted = t.toLong() + TZ_MS
        // This is floor division for negative values. For example, t = -TZ_MS - 1 gives shifted =
        // -1 and day -1, not 0; t = 57_600_000 gives shifted = DAY_MS and day 1.
        val day = if (shifted >= 0) shifted / DAY_MS else (t.toLong() + TZ_MS - DAY_MS + 1) / DAY_MS
        sb.append(day)
        for (k in keys) {
            val code = canon(p.opt(k)) ?: return null // unsupported value type ⇒ ineligible
            sb.append('|').append(k.length).append(':').append(k).append('=').append(code.length).append(':').append(code)
        }
        return sb.toString()
    }

    /**
     * Canonical, type-tagged form of a property value; whole-valued floating numbers are written like integers.
     * Null for a type the merge can't compare exactly.
     */
    private fun canon(v: Any?): String? = when (v) {
        is String -> "s" + v
        is Boolean -> "b" + v
        is Number -> {
            val d = v.toDouble()
            // A non-finite value can't be compared safely; treat it as ineligible so the event is sent as-is.
            if (!d.isFinite()) null
            else if (v is Long || v is Int || v is Short || v is Byte) "n" + v.toLong()
            else if (d == Math.rint(d) && abs(d) < 9.007199254740992E15) "n" + d.toLong()
            else "n" + d
        }
        else -> null
    }

    /** Event count: `_n` when present (at least 1), else 1. */
    private fun count(e: JSONObject): Long =
        (e.optJSONObject("p")?.opt(COUNT) as? Number)?.toLong()?.coerceAtLeast(1L) ?: 1L

    /** Span end: the larger of `t` and the `_te` stamp when present. */
    private fun end(e: JSONObject): Long {
        val t = (e.opt("t") as Number).toLong()
        val te = (e.optJSONObject("p")?.opt(END) as? Number)?.toLong() ?: t
        return maxOf(t, te)
    }

    /**
     * Merge duplicate [b] into the accumulated anchor [a]. The EARLIER event's name and properties are kept (the
     * anchor on a tie); `_n` is the SUM, `_te` the MAX of the two ends, and `t` the EARLIER start.
     */
    private fun combine(a: JSONObject, b: JSONObject): JSONObject {
        val ta = (a.opt("t") as Number).toLong()
        val tb = (b.opt("t") as Number).toLong()
        // On equal `t` the anchor a is kept.
        val earlier = if (tb < ta) b else a

        // The properties are copied through a string so the anchor's own object is not modified.
        val props = JSONObject(earlier.optJSONObject("p")?.toString() ?: "{}")
        // For example, an anchor with `_n` = 3 and a duplicate without `_n` give 4.
        props.put(COUNT, count(a) + count(b))
        props.put(END, maxOf(end(a), end(b)))

        // The result carries only `n`, `t` and `p`; other top-level fields of both inputs are not
        // copied.
        return JSONObject()
            .put("n", earlier.optString("n"))
            .put("t", minOf(ta, tb))
            .put("p", props)
    }

    // Fixed UTC+8 offset used for day boundaries.
    private const val TZ_MS = 8L * 3_600_000L
    private const val DAY_MS = 86_400_000L
}
