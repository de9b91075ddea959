package com.ixvirel.calredor

import android.util.Base64
import com.ixvirel.calredor.inject.FxChain
import org.json.JSONArray
import org.json.JSONObject

/**
 * A preset saved by the user. A snapshot of the live settings — mode, pitch and the [fx] sliders — that can be
 * recalled later, exported as a self-contained share code, or imported back from one (`CALREDOR-PRESET:` + base64 JSON).
 */
data class UserPreset(val name: String, val mode: Int, val semis: Float, val fx: List<Float>) {

    fun toJson(): JSONObject =
        JSONObject().put("v", 1).put("name", name).put("mode", mode).put("semis", semis.toDouble())
            .put("fx", JSONArray(fx.map { it.toDouble() }))

    /** Self-contained text code: `CALREDOR-PRESET:` + base64(json). */
    fun toShareCode(): String = PREFIX + Base64.encodeToString(toJson().toString().toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)

    companion object {
        const val PREFIX = "CALREDOR-PRESET:"

        fun fromJson(o: JSONObject): UserPreset {
            val arr = o.getJSONArray("fx")
            // tolerate a different-length array: pad from / truncate to the current slot count
            val base = FxChain.neutral()
            // The result always has exactly as many slots as neutral().
            val fx = base.indices.map { if (it < arr.length()) arr.getDouble(it).toFloat() else base[it] }
            // The name is cut to 24 characters. Mode is clamped to 1..2, defaulting to 2, and
            // semis to ±24.
            return UserPreset(o.getString("name").take(24), o.optInt("mode", 2).coerceIn(1, 2),
                o.optDouble("semis", 0.0).toFloat().coerceIn(-24f, 24f), fx)
        }

        /** The preset carried by a share code (tolerates surrounding text), or null if it isn't a valid one. */
        fun fromShareCode(text: String): UserPreset? = runCatching {
            val i = text.indexOf(PREFIX).takeIf { it >= 0 } ?: return null
            // Everything after the prefix up to the first whitespace is the code, so trailing text
            // is ignored. The encoder uses NO_WRAP, so a valid code never contains a line break.
            val b64 = text.substring(i + PREFIX.length).trim().takeWhile { !it.isWhitespace() }
            // Bad base64, invalid JSON or a missing "name" or "fx" throws, and getOrNull turns
            // that into null.
            fromJson(JSONObject(String(Base64.decode(b64, Base64.URL_SAFE), Charsets.UTF_8)))
        }.getOrNull()
    }
}
