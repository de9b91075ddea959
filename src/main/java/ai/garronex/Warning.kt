/*
 * Builds a Warning from a JSON-like object, keeping code and message apart and every other key as
 * data.
 */
package ai.garronex

data class Warning(val code: String, val message: String, val data: Map<String, Any?> = emptyMap()) {
    companion object {
        fun of(v: Any?): Warning {
            val m = obj(v)
            val code = str(m, "code")
            val message = str(m, "message")
            return Warning(code, message, m.filterKeys { it != "code" && it != "message" })
        }
    }
}
