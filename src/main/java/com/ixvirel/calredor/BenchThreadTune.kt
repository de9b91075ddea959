/*
 * Tracks one thread-tuning pass under a single lock. begin claims the pass, and cancel or
 * deferStart set the stop flag that the running pass polls through shouldStop. finish then clears
 * every flag.
 */
package com.ixvirel.calredor

/** State machine for the benchmark thread-tuning pass. */
class BenchThreadTune {
    private var active = false
    private var cancelled = false
    private var pendingStart = false
    private val lock = Any()

    val isActive: Boolean
        get() = synchronized(lock) { active }

    fun begin(): Boolean = synchronized(lock) {
        if (active) return false
        active = true
        cancelled = false
        pendingStart = false
        true
    }

    fun deferStart(): Boolean = synchronized(lock) {
        if (!active) return false
        cancelled = true
        pendingStart = true
        true
    }

    fun cancel() = synchronized(lock) {
        if (active) cancelled = true
    }

    fun shouldStop(): Boolean = synchronized(lock) { cancelled }

    /**
     * Returns true when deferStart ran during this pass, so the caller can start a new one; all
     * flags are reset either way.
     */
    fun finish(): Boolean = synchronized(lock) {
        val deferred = pendingStart
        active = false
        cancelled = false
        pendingStart = false
        deferred
    }

    companion object {
        /**
         * Keeps ORDER's sequence but drops splits whose total exceeds thLim, and drops the current
         * split; thLim 5 from (2,2) gives (1,2), (1,3), (2,3).
         */
        fun candidates(thLim: Int, curF: Int, curS: Int): List<Pair<Int, Int>> {
            val out = ArrayList<Pair<Int, Int>>()
            for ((f, s) in ORDER) {
                if (f + s > thLim) continue
                if (f == curF && s == curS) continue
                out += f to s
            }
            return out
        }

        /** Thread splits to try, in order. */
        val ORDER = listOf(1 to 2, 2 to 2, 1 to 3, 2 to 3, 3 to 3, 3 to 4, 4 to 4, 2 to 4, 4 to 3)

        fun userChanged(startF: Int, startS: Int, nowF: Int, nowS: Int): Boolean =
            startF != nowF || startS != nowS
    }
}
