/*
 * Wraps a native wake-word listener: each word goes through Word.of, its encoded value goes to
 * native code, and its text stays in names so push can pair returned scores with words by
 * position. Calls that touch the handle are synchronized.
 */
package ai.garronex

/** Wake-word detection. */
public class Listener @JvmOverloads constructor(
    models: Models,
    words: List<Any>,
    context: String = "pause",
) : AutoCloseable {
    /**
     * Must keep the same order as the words sent natively, because scores are matched by index.
     */
    private var names = listOf<String>()
    private val handle: Handle

    init {
        models.need("spot")
        val bs = args(words, context)
        handle = models.pinned { Handle(Native.listenerNew(models.ptr("spot"), bs), Native::listenerFree) }
    }

    /**
     * Overwrites names before any native call, so a caller whose native call fails must restore
     * it.
     */
    private fun args(words: List<Any>, context: String): ByteArray {
        val compiled = words.map { Word.of(it) }
        names = compiled.map { it.text }
        return Values.encode(mapOf("words" to compiled.map { it.value }, "context" to context))
    }

    /** Replace the wake words. */
    @JvmOverloads
    @Synchronized
    public fun setWords(words: List<Any>, context: String = "pause") {
        // args() replaces names before the native call; the old names come back if that call fails.
        val old = names
        try {
            Native.listenerWords(handle.value, args(words, context))
        } catch (e: Throwable) {
            names = old
            throw e
        }
    }

    /**
     * Push audio, get what wake detection decided.
     */
    @JvmOverloads
    @Synchronized
    public fun push(pcm: FloatArray, n: Int = pcm.size): List<Heard> =
        arr(Values.decode(Native.listenerPush(handle.value, pcm, n))).map { item ->
            val v = arr(item); val names = names
            // zip stops at the shorter list, so with 3 names and 4 scores the fourth score is
            // dropped.
            Heard((v[0] as Number).toLong(), (v[1] as Number?)?.toDouble(),
                names.zip(arr(v[2]).map { (it as Number).toDouble() }),
                arr(v[3]).map { Wake.of(obj(it)) })
        }

    /**
     * Converts 16-bit samples and then takes the synchronized float path.
     */
    public fun push(pcm: ShortArray): List<Heard> = push(samples(pcm))

    @Synchronized
    public override fun close() { handle.close() }

    protected fun finalize() { handle.close() }
}
