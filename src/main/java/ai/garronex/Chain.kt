package ai.garronex

/**
 * One chain hop crosses the native boundary. The models are pinned through the [Models] registry.
 *
 * Input hops are [HOP] samples. The cue/event records are written into a reused buffer, so a hop
 * allocates nothing for them. All calls are serialized.
 */
class Chain @JvmOverloads constructor(
    private val models: Models,
    gate: Boolean = false,
    normalize: Boolean = true,
    strength: Double = 1.0,
    voiceprint: Any? = null,
    speech: SpeechParams? = null,
    sleep: Boolean = true,
    near: Boolean = false,
) : AutoCloseable {

    private val handle: Handle
    /**
     * Overwritten by every step, and after a step it holds only that step's records.
     */
    private val records = DoubleArray(64) // reused — no per-hop allocation

    init {
        models.need("focus", "cue")
        val (print, sample) = voiceOf(models, voiceprint)
        val options = chainOptions(gate, normalize, strength, print, sample, speech, sleep, near)
        // The chain is built inside pinned so the model pointers it takes stay pinned.
        handle = models.pinned {
            Handle(
                Native.chainNew(models.ptr("focus"), models.ptr("cue"), models.ptr("timbre"), options),
                Native::chainFree,
            )
        }
    }

    /**
     * Run one hop. [hop] is [HOP] samples; [out] receives the processed audio. The cue/event records
     * are written into a reused buffer and returned as events.
     */
    @Synchronized
    fun step(hop: FloatArray, out: FloatArray): List<Event> {
        return chainEvents(records, Native.chainStep(handle.value, hop, out, records, null))
    }

    /** Swap the kept voice: pushes the print (null clears it) and, when there is one, the timbre
     *  sample. */
    fun setVoiceprint(voiceprint: Any?) {
        // The voice is resolved before taking the lock, so only the native pushes are serialized.
        val (print, sample) = voiceOf(models, voiceprint)
        // BOTH pushes under one lock, so a step can never run between the print and the sample.
        synchronized(this) {
            Native.chainSetPrint(handle.value, print?.let { it.embedding })
            // With no sample, the previously pushed sample is left in place.
            sample?.let { Native.chainSetSample(handle.value, it) }
        }
    }

    @Synchronized
    fun setStrength(strength: Double) = Native.chainSetStrength(handle.value, strength)

    @Synchronized
    fun setEnabled(on: Boolean) = Native.chainSetEnabled(handle.value, on)

    /** Sleep control. */
    @Synchronized
    fun setListen(on: Boolean) = Native.chainListen(handle.value, on)

    /** Hold ALL cue output. */
    @Synchronized
    fun hold() = Native.chainHold(handle.value, true)

    @Synchronized
    fun release() = Native.chainHold(handle.value, false)

    @get:Synchronized
    val inputGainDb: Double get() = Native.chainGet(handle.value, 5)

    /**
     * Slots 0 and 1 are flags: any value other than exactly 1.0 reads as false.
     */
    @get:Synchronized
    val speaking: Boolean get() = Native.chainGet(handle.value, 0) == 1.0

    @get:Synchronized
    val sleeping: Boolean get() = Native.chainGet(handle.value, 1) == 1.0

    /** Normalizer gain. */
    @get:Synchronized
    val gainDb: Double get() = Native.chainGet(handle.value, 3)

    /**
     * Slot 4 is truncated toward zero to an Int.
     */
    @get:Synchronized
    val delay: Int get() = Native.chainGet(handle.value, 4).toInt()

    @Synchronized
    override fun close() { handle.close() }

    /**
     * Reached even after close(), so handle.close() can run twice on one chain.
     */
    protected fun finalize() { handle.close() }

    companion object { const val HOP = 256 }
}
