package ai.garronex

/**
 * Throws if k is missing or not a Number; fractions are truncated.
 */
private fun Map<String, Any?>.num(k: String): Long = (this[k] as Number).toLong()
