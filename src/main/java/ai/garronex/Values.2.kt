package ai.garronex

// Unchecked casts for the loosely typed values decoded from the native core.

internal fun Any?.obj(): Map<String, Any?> = this as Map<String, Any?>
internal fun Any?.arr(): List<Any?> = this as List<Any?>
/**
 * Any Number is accepted, so integer and floating values both read as Double.
 */
internal fun Any?.num(): Double = (this as Number).toDouble()
internal fun Map<String, Any?>.str(k: String): String = this[k] as String
