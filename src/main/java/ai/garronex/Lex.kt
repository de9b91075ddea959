package ai.garronex

/**
 * Text to phonemes for the bundle's languages.
 */
public class Lex(models: Models) : AutoCloseable {
    private val handle: Handle

    init {
        // This runs before the lex pointer is read to build the handle.
        models.need("lex")
        handle = models.pinned { Handle(Native.lexNew(models.ptr("lex")), Native::lexFree) }
    }

    internal val ptr: Long get() = handle.value

    /** Alternatives with confidence. */
    public fun phonemize(text: String, lang: String): List<Pronunciation> =
        phonemize(listOf(text), lang)[0]

    /** Phonemize many texts in one language. */
    @Synchronized
    public fun phonemize(texts: List<String>, lang: String): List<List<Pronunciation>> {
        // The language is checked before the native call is made.
        checkLangs(listOf(lang))
        // The result holds one group per input text, in order, and each group lists alternatives
        // with fields ipa and p.
        return arr(Values.decode(Native.lexPhonemize(handle.value, Values.encode(mapOf("texts" to texts, "lang" to lang))))).map { group ->
            arr(group).map { o ->
                val v = obj(o)
                Pronunciation(str(v, "ipa"), (v["p"] as Number).toDouble())
            }
        }
    }

    /** Compile text into a Word for the given languages. */
    public fun compile(text: String, lang: List<String>): Word = compile(text, lang, this)

    /** Compile text into a Word for one language. */
    public fun compile(text: String, lang: String): Word = compile(text, listOf(lang))

    /**
     * This is synchronized with phonemize, so the handle is never freed during a call.
     */
    @Synchronized
    public override fun close() { handle.close() }

    /**
     * This frees a handle that was never closed, and a repeated close is harmless.
     */
    protected fun finalize() { handle.close() }

    public companion object {
        /** Languages this bundle speaks. */
        @JvmStatic public val langs: List<String> by lazy { arr(Garronex.info["langs"]).map { it as String } }

        /** The bundle's phoneme inventory. */
        @JvmStatic public val inventory: List<String> by lazy { arr(Garronex.info["inventory"]).map { it as String } }

        /** Distance between a and b, computed natively. */
        @JvmStatic public fun distance(a: String, b: String): Double { Garronex.native(); return Native.distance(Values.encode(mapOf("a" to a, "b" to b))) }
    }
}
