package ai.garronex

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Enrolls a spoken [Word]: compiles the text, records takes through an
 * [EnrollInput] and, when the recording carries enough audio, embeds a
 * [Voiceprint]. Takes and warnings are forwarded on [events]; the outcome
 * is available from [await].
 */
class WordEnrollment internal constructor(context: Context, private val text: String, private val lang: List<String>) : AutoCloseable {
    private val app = context.applicationContext
    /**
     * trySend never suspends, so with 256 events unread the oldest is dropped rather than stalling
     * the recording.
     */
    private val channel = Channel<Event>(capacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val result = CompletableDeferred<Enrolled>()

    /** Events as they happen: takes and warning diagnostics. */
    val events: Flow<Event> = channel.receiveAsFlow()

    /** The running input, closed when the enrollment ends or is closed. */
    @Volatile private var input: EnrollInput? = null

    /**
     * Starts on construction. Any failure, cancellation included, is caught into result, so await
     * throws it; the input and channel are then closed, which ends events.
     */
    private val job = CoroutineScope(Dispatchers.Default).launch {
        result.completeWith(runCatching { run() })
        input?.close()
        channel.close()
    }

    /**
     * A "message" key already in the warning's data is replaced by the warning's message.
     */
    private fun warn(w: Warning) =
        channel.trySend(Event.Diag(w.code, "warn", w.data + ("message" to w.message)))

    private suspend fun run(): Enrolled {
        // A text starting with a slash is compiled as given; anything else goes through lex.
        val word = withContext(Dispatchers.IO) {
            if (text.trim().startsWith("/")) compile(text, lang)
            else Lex(Garronex.models(app, listOf("lex"))).use { compile(text, lang, it) }
        }
        for (w in word.warnings) warn(w)

        val input = EnrollInput(app, word)
        // Stored before start so that close() can reach a running input.
        this.input = input
        input.start()
        var ended: Event.Enrolled? = null
        input.events.collect { event ->
            when (event) {
                is Take -> {
                    // Takes are forwarded; a full buffer drops the oldest.
                    channel.trySend(event)
                }
                is Event.Enrolled -> {
                    // The final result ends the recording.
                    ended = event
                    input.close()
                }
                else -> {}
            }
        }
        // The input's events ended without a final result.
        val done = ended ?: throw GarronexException("engine.failed", "the enrollment stopped before its takes")
        val doneWord = done.word
        val doneError = done.error
        if (doneError != null || doneWord == null) {
            throw GarronexException("engine.failed", doneError ?: "enrollment failed")
        }
        for (w in done.warnings) warn(w)
        // A voiceprint is only embedded when the recording holds at least 4000 samples.
        val audio = done.audio
        val print = if (audio == null || audio.size < 4000)
            null
        else withContext(Dispatchers.IO) {
            Timbre(Garronex.models(app, listOf("timbre"))).use { it.embed(audio) }
        }
        val w = doneWord
        // Warnings from compiling come first, then those from the recording.
        return Enrolled(Word(w.value, word.warnings + done.warnings), print)
    }

    suspend fun await(): Enrolled = result.await()

    override fun close() { job.cancel(); input?.close() }
}
