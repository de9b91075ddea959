package ai.garronex

/**
 * A native handle that is freed once, on close().
 *
 * Reading [value] after close() fails instead of passing a freed pointer on.
 */
internal class Handle(
    @Volatile private var pointer: Long,
    private val free: (Long) -> Unit,
) {
    val value: Long
        get() {
            check(pointer != 0L) { "used after close()" }
            return pointer
        }

    val open: Boolean
        get() = pointer != 0L

    fun close() {
        // The pointer is cleared before free runs, so a second close() frees nothing.
        val p = pointer
        pointer = 0
        if (p != 0L) free(p)
    }
}
