package ai.garronex

/** Learn one voiceprint from conversation. [offer] pcm whenever it comes;
 *  each call returns the verdict and progress. [voiceprint] is the voice when
 *  it is ready, null before. Free the handle with close. */
class VoiceprintLearner @JvmOverloads constructor(models: Models, voiceprint: Voiceprint? = null) : AutoCloseable {
    private val timbre: Timbre
    private val handle: Handle

    // The learner starts from the given voice, if any.
    init {
        // Timbre is built before the handle, so if it throws no native learner is allocated.
        timbre = Timbre(models)
        handle = Handle(
            Native.learnerNew(Values.encode(mapOf("source" to "raw", "start" to voiceprint?.value))),
            Native::learnerFree,
        )
    }

    /** Feed pcm. thread-safe: calls are serialized per learner. */
    @Synchronized
    fun offer(pcm: FloatArray): Offered {
        // The whole array is offered, with pcm.size as the sample count, under the same lock as
        // the reads.
        val map =
            Values.decode(Native.learnerOffer(handle.value, timbre.ptr, pcm, pcm.size)).obj()
        return Offered(
            (map["accepted"] as Number).toInt(),
            (map["rejected"] as Number).toInt(),
            map["restarted"] as Boolean,
            (map["progress"] as Number).toDouble(),
            map["ready"] as Boolean,
        )
    }

    /**
     * Fetched fresh from the core on every read, so progress and ready each make their own native
     * call.
     */
    private val state: Map<String, Any?>
        get() = Values.decode(Native.learnerState(handle.value)).obj()

    /** Fraction of the voice gathered. */
    @get:Synchronized
    val progress: Double
        get() = (state["progress"] as Number).toDouble()

    /** Whether a usable voice is in hand. */
    @get:Synchronized
    val ready: Boolean
        get() = state["ready"] as Boolean

    /** The voice when it is ready, else null. thread-safe: calls are
     *  serialized per learner. */
    @get:Synchronized
    val voiceprint: Voiceprint?
        get() {
            // A null decode means no usable voice yet.
            val v =
                Values.decode(Native.learnerVoiceprint(handle.value, false)) ?: return null
            return Voiceprint(v.obj())
        }

    /** Set the voice aside and start over. */
    @Synchronized
    fun forget() {
        Native.learnerForget(handle.value)
    }

    @Synchronized
    override fun close() {
        // Both native resources are released; the timbre is only used by offer.
        handle.close()
        timbre.close()
    }

    /**
     * The finalizer releases only the handle, not the timbre.
     */
    protected fun finalize() = handle.close()
}
