/*
 * Wraps a native streaming audio processor built from four model pointers and encoded options. The
 * constructor derives speaker data from the voiceprint and checks the options against the models
 * before it creates the native object inside models.pinned. push feeds samples and end flushes the
 * stream, each returning a Part, and these calls are synchronized on the instance.
 */
package ai.garronex

/** Processes streaming audio. */
class Processor @JvmOverloads constructor(
    models: Models,
    focus: Boolean = false,
    voiceprint: Any? = null,
    strength: Double = 1.0,
    cue: Boolean? = null,
    speech: SpeechParams? = null,
    normalize: Boolean = false,
    trace: Boolean = false,
    rate: Int = 16000,
    words: List<Any>? = null,
    context: String = "anywhere",
) : AutoCloseable {
    private val handle: Handle

    init {
        val (speaker, prints) = voiceOf(models, voiceprint)
        val options = processOptions(
            focus, speaker, strength, cue, speech, normalize, trace, rate, words, context, prints)
        check(models, options)
        val data = Values.encode(options)
        handle = models.pinned {
            Handle(
                Native.processorNew(
                    models.ptr("focus"), models.ptr("cue"), models.ptr("spot"), models.ptr("timbre"), data),
                Native::processorFree,
            )
        }
    }

    /** Push audio through the chain. */
    @JvmOverloads
    @Synchronized
    fun push(pcm: FloatArray, n: Int = pcm.size): Part = partOf(Native.processorPush(handle.value, pcm, n))

    /**
     * Short samples are converted by samples to floats, and the whole array is pushed because this
     * overload takes no count.
     */
    fun push(pcm: ShortArray): Part = push(samples(pcm))

    /** Flush the stream. */
    @Synchronized
    fun end(): Part = partOf(Native.processorEnd(handle.value))

    @Synchronized
    override fun close() = handle.close()

    protected fun finalize() = handle.close()
}
