package ai.garronex

/** Turn speech into a named [Word] from takes. */
class Enroller @JvmOverloads constructor(
    models: Models,
    word: Any,
    takes: Int = 3,
    chain: String = "raw",
) : AutoCloseable {
    private val handle: Handle

    /** Complete once enough takes landed. */
    @Volatile
    var done: Boolean = false
        private set

    init {
        models.need("spot")
        // Word.of turns whatever form was passed into a Word before its value is encoded.
        val spec = Values.encode(mapOf("word" to Word.of(word).value, "takes" to takes, "chain" to chain))
        handle = models.pinned {
            Handle(Native.enrollerNew(models.ptr("spot"), spec), Native::enrollerFree)
        }
    }

    /** Buffer speech and return the new takes; [done] says when the word is complete. */
    @JvmOverloads
    @Synchronized
    fun push(pcm: FloatArray, n: Int = pcm.size): List<Take> {
        val reply = obj(Values.decode(Native.enrollerPush(handle.value, pcm, n)))
        // The reply must hold a boolean "done", because a missing or non-boolean value fails the
        // cast.
        done = reply["done"] as Boolean
        return arr(reply["takes"]).map { Take.of(obj(it)) }
    }

    /** Our [Word] minted from the takes, once complete. */
    @Synchronized
    fun result(): EnrollResult {
        val reply = obj(Values.decode(Native.enrollerResult(handle.value)))
        val warnings = arr(reply["warnings"]).map { Warning.of(it) }
        // The same warnings go into the Word and into the result.
        val word = Word(obj(reply["word"]), warnings)
        val takes = arr(reply["takes"]).map { Take.of(obj(it)) }
        return EnrollResult(word, takes, warnings)
    }

    @Synchronized override fun close() = handle.close()
    protected fun finalize() = handle.close()
}
