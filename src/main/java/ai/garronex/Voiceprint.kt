package ai.garronex

/** A person's voice. An opaque value: its shape is owned by the native core,
 *  and nothing is read deeper than the embedding and the source. [toJson] is
 *  the wire form. */
class Voiceprint internal constructor(internal val value: Map<String, Any?>) {
    companion object {
        /** Restore a voiceprint from toJson; null when the value is not a voiceprint. */
        @JvmStatic
        fun fromJson(json: String): Voiceprint? = read(Json.parse(json))

        // Non-throwing read: a value that is not a voiceprint yields null.
        internal fun read(v: Any?): Voiceprint? =
            Values.decode(Native.voiceprint(Values.encode(mapOf("op" to "read", "print" to v))))
                ?.let { Voiceprint(it.obj()) }

        /** The voice that is in several prints: one person, several
         *  recordings. */
        @JvmStatic
        fun merge(prints: List<Voiceprint>): Voiceprint {
            // Decoded without a null check, so a null result fails the cast instead of yielding
            // null as read does.
            val map = Values.decode(
                Native.voiceprint(
                    Values.encode(mapOf("op" to "merge", "prints" to prints.map { it.value }))
                )
            ).obj()
            return Voiceprint(map)
        }
    }

    /** The wire form. */
    fun toJson(): String = Json.stringify(value)

    /** The embedding of the first centre, as a decoded copy. */
    val embedding: FloatArray get() {
        // Only the first centre is read; an empty centres list throws here.
        val o = value["centers"].arr()[0].obj()["embedding"]
        // The embedding may already decode as a FloatArray; otherwise it is a list of numbers
        // converted one by one.
        if (o is FloatArray) return o
        return o.arr().map { (it as Number).toFloat() }.toFloatArray()
    }

    /** Where this voice came from. */
    fun getSource(): String = value.str("source")

    /** How alike two prints are, as the score the native core computes. */
    fun similarity(other: Voiceprint): Double {
        val o = Values.decode(
            Native.voiceprint(Values.encode(mapOf("op" to "verify", "a" to value, "b" to other.value)))
        ).obj()["score"]
        // The cast fails if the core returns no score.
        return (o as Number).toDouble()
    }

    override fun toString(): String {
        // Each centre's seconds, which show as null for a centre without that key.
        val seconds = value["centers"].arr().map { it.obj()["seconds"] }
        return "Voiceprint(${getSource()}, $seconds s)"
    }
}
