/*
 * Parses the native status JSON into an immutable snapshot. Absent keys do not throw: booleans
 * become false, strings empty and arrays empty lists, while optional text fields become null.
 */
package com.ixvirel.calredor.ts

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Status snapshot parsed from the native status JSON. */
data class TsStatus(
    val running: Boolean,
    val state: String,
    val ips: List<String>,
    val loginUrl: String?,
    val self: String?,
    val tailnet: String?,
    val health: List<String>,
    val peers: List<TsPeer>,
    val exposed: List<String>,
    val dials: List<String>,
    val error: String?,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(js: String): TsStatus {
            // Throws JSONException when js is not the text of a JSON object.
            val o = JSONObject(js)
            // Local helper that reads a string array by key and returns an empty list when the key
            // is absent or not an array.
            fun strs(key: String): List<String> {
                val a = o.optJSONArray(key) ?: return emptyList()
                return (0 until a.length()).map { a.getString(it) }
            }
            // A missing peers array yields an empty list; each element must be an object, or
            // getJSONObject throws.
            val peers = o.optJSONArray("peers")?.let { a ->
                (0 until a.length()).map { i ->
                    val p = a.getJSONObject(i)
                    // A peer without an ips array gets an empty one, so its ips list comes out
                    // empty instead of failing.
                    val pips = p.optJSONArray("ips") ?: JSONArray()
                    TsPeer(
                        name = p.optString("name"),
                        dns = p.optString("dns"),
                        os = p.optString("os"),
                        ips = (0 until pips.length()).map { pips.getString(it) },
                        online = p.optBoolean("online"),
                    )
                }
            } ?: emptyList()
            // An empty or absent loginUrl, self, tailnet or error becomes null; for example
            // "loginUrl": "" gives loginUrl = null, while state stays an empty string.
            return TsStatus(
                running = o.optBoolean("running"),
                state = o.optString("state"),
                ips = strs("ips"),
                loginUrl = o.optString("loginUrl").takeIf { it.isNotEmpty() },
                self = o.optString("self").takeIf { it.isNotEmpty() },
                tailnet = o.optString("tailnet").takeIf { it.isNotEmpty() },
                health = strs("health"),
                peers = peers,
                exposed = strs("exposed"),
                dials = strs("dials"),
                error = o.optString("error").takeIf { it.isNotEmpty() },
            )
        }
    }
}
