package ai.garronex

/** A bounded speech span. */
data class Speech(val start: Double, val end: Double)
