package ai.garronex

/** A progress sample. */
data class Progress(val loaded: Long, val total: Long)
