/*
 * Wraps a native tracker that turns per-frame speech probabilities into start and end events,
 * configured by SpeechParams and a frame length. Push, reset, both flag getters and close are
 * synchronized on the instance.
 */
package ai.garronex

/** Turn speech probability into edge events. */
class SpeechTracker @JvmOverloads constructor(speech: SpeechParams? = null, frameSecs: Double = 0.03) : AutoCloseable {
    private val params = speech ?: SpeechParams()
    private val handle: Handle
    /**
     * Reused output slots that the native push writes into; because push is synchronized, one
     * call's values cannot mix with another's.
     */
    private val bounds = DoubleArray(2)

    init {
        Garronex.native()
        handle = Handle(
            Native.trackerNew(
                params.confidence,
                params.exitConfidence,
                params.startSecs,
                params.stopSecs,
                frameSecs,
            ),
            Native::trackerFree,
        )
    }

    /** Feed one probability frame. */
    @Synchronized
    fun push(p: Double, k: Long): Event? {
        // Any result code other than 0 or 1 means this frame produced no edge, so push returns
        // null.
        return when (Native.trackerPush(handle.value, p, k, bounds)) {
            0 -> Event.SpeechStart(bounds[0])
            1 -> Event.SpeechEnd(bounds[0], bounds[1])
            else -> null
        }
    }

    /** Clear speech state. */
    @Synchronized
    fun reset() = Native.trackerReset(handle.value)

    val active: Boolean
        @Synchronized get() = Native.trackerGet(handle.value, 0)

    val confirmed: Boolean
        @Synchronized get() = Native.trackerGet(handle.value, 1)

    @Synchronized
    override fun close() = handle.close()

    protected fun finalize() = handle.close()
}
