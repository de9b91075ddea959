package ai.garronex

/** Who is speaking: turns audio into a [Voiceprint] and compares voiceprints. */
public class Timbre internal constructor(models: Models) : AutoCloseable {
    init { models.need("timbre") }

    private val handle = models.pinned { Handle(Native.timbreNew(models.ptr("timbre")), Native::timbreFree) }

    internal val ptr: Long get() = handle.value

    /**
     * Calls on one instance run one at a time, never alongside close.
     */
    @Synchronized
    public fun embed(pcm: FloatArray): Voiceprint =
        Voiceprint(obj(Values.decode(Native.timbreEmbed(handle.value, pcm, pcm.size, Values.encode(mapOf("source" to "raw"))))))

    @Synchronized override fun close() = handle.close()
    /**
     * close can run twice, once from close() and again here.
     */
    protected fun finalize() = handle.close()

    public companion object {
        /** Who in a known set of voices sits closest to this one, and how close;
         *  `null` when the core reports nobody. */
        @JvmStatic @JvmOverloads
        public fun identify(voice: Voiceprint, known: Map<String, Voiceprint>,
                            level: Level = Level.BALANCED): Pair<String, Double>? {
            // Each entry goes as a [who, value] pair, in the map's iteration order.
            val pairs = known.map { (who, v) -> listOf(who, v.value) }
            val out = Values.decode(Native.voiceprint(Values.encode(
                mapOf("op" to "identify", "voice" to voice.value, "known" to pairs,
                      "level" to level.name.lowercase()))))
            return out?.let { obj(it) }?.let { str(it, "who") to (it["score"] as Number).toDouble() }
        }

        /** Whether two voiceprints are the same speaker, and the score. */
        @JvmStatic @JvmOverloads
        public fun verify(a: Voiceprint, b: Voiceprint,
                          level: Level = Level.BALANCED): Pair<Boolean, Double> {
            val out = obj(Values.decode(Native.voiceprint(Values.encode(
                mapOf("op" to "verify", "a" to a.value, "b" to b.value, "level" to level.name.lowercase())))))
            // A missing same or score field throws.
            return out["same"] as Boolean to (out["score"] as Number).toDouble()
        }
    }
}
