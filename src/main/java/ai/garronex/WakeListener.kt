package ai.garronex

import android.content.Context

/** A listener that spots one or more spoken words and, when a voiceprint is
 *  given, checks the speaker's voice. It reuses GarronexInput and adds
 *  [setWords].
 */
class WakeListener private constructor(
    context: Context,
    private val opts: WakeOptions,
) : GarronexInput(context, echoCancellation = false, opts.device) {
    // Voiceprint embedded from a recording given in the options.
    @Volatile
    private var recorded: Voiceprint? = null

    // Normalize the accepted word shapes up front.
    private val words = if (Garronex.supported) opts.words.map { Word.of(it) } else emptyList()

    init {
        // Checks the raw option list, so an empty list throws even where the platform is
        // unsupported and words is empty for that reason.
        if (opts.words.isEmpty()) throw IllegalArgumentException("WakeListener: no word")
        for (w in words) {
            // Words enrolled behind focus are still kept, with only a warning event.
            if (w.chain == "focus") {
                emit(Event.Diag(
                    "word.chain", "warn",
                    mapOf(
                        "message" to "\"${w.text}\" was enrolled behind Focus: " +
                            "its thresholds are off on the raw microphone.",
                    ),
                ))
            }
        }
    }

    override fun models(): List<String> = listOf("spot")

    /**
     * Background work runs only when a voiceprint, built or recorded, is given.
     */
    override fun wantsBackground(): Boolean = opts.voiceprint != null

    /** Embed a recording given as the voiceprint once; a built Voiceprint
     *  needs nothing. */
    override suspend fun resolveVoice() {
        // Only a raw recording needs embedding; a built Voiceprint or null returns here.
        val pcm = opts.voiceprint as? FloatArray ?: return
        // Embedded at most once; later calls reuse the stored result.
        if (recorded == null) recorded = embedRecording(pcm)
    }

    /**
     * A built Voiceprint takes precedence over the recorded one.
     */
    override fun reference(): Voiceprint? = opts.voiceprint as? Voiceprint ?: recorded

    /**
     * No chain, since word thresholds are meant for the raw microphone.
     */
    override fun pipelineOptions(): Map<String, Any?> = mapOf(
        "chain" to null,
        "words" to words.map { it.value },
        "context" to opts.context,
        "trace" to opts.trace,
        "verify" to wantsBackground(),
    )

    /** Change the active watch list. */
    @JvmOverloads
    fun setWords(words: List<Any?>, context: String = opts.context) {
        // Unlike the constructor, this path does not check support or an empty list.
        listenFor(words.map { Word.of(it) }, context)
    }

    override fun spots(): Boolean = true

    companion object {
        /** Open a listener. Throws GarronexException.
         *
         *  Parameters:
         *  - context: The application context (Android `Context`).
         *  - options: Full options, including the required non-empty [WakeOptions.words].
         *
         *  Throws:
         *  - GarronexException if the listener cannot be started.
         *  - IllegalArgumentException if [WakeOptions.words] is empty.
         */
        @JvmStatic
        @Throws(GarronexException::class)
        fun start(context: Context, options: WakeOptions): WakeListener =
            WakeListener(context, options).also { it.start() }
    }
}
