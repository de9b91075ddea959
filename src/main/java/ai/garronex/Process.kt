package ai.garronex

/**
 * JVM host: conversions between Kotlin data and the native reply, and the blocking
 * [process] entry point.
 */

// --- Mechanical data conversions ------------------------------------------

/** 16-bit PCM → normalized float32 samples. */
fun samples(pcm: ShortArray): FloatArray =
    FloatArray(pcm.size) { (pcm[it] / 32768.0).toFloat() }

/** Float32 samples → 16-bit PCM. */
fun toInt16(pcm: FloatArray): ShortArray =
    ShortArray(pcm.size) {
        // Clamping first keeps out-of-range floats from wrapping. Negatives scale by 32768 and
        // positives by 32767, so -1.0 maps to -32768 and 1.0 to 32767, while toInt truncates
        // toward zero (0.5 gives 16383).
        val v = pcm[it].toDouble().coerceIn(-1.0, 1.0)
        (v * if (v < 0.0) 32768.0 else 32767.0).toInt().toShort()
    }

// --- Decoding a reply in one pass -----------------------------------------

/**
 * Decode one event from an already-parsed reply map — direct `when`, no reflection.
 * Unknown types return null (forward compatibility).
 */
fun eventOf(v: Map<String, Any?>): Event? = when (v["type"]) {
    "speechstart" -> Event.SpeechStart(v.num("start"))
    "speechend" -> Event.SpeechEnd(v.num("start"), v.num("end"), levelOf(v))
    "speechcancel" -> Event.SpeechCancel(v.num("start"))
    "turn" -> Event.Turn(v.num("pause"), v.num("probability"), v.num("hesitation"), v.num("at"))
    "turnend" -> Event.TurnEnd(v.num("start"), v.num("end"), v.num("probability"), v.num("hesitation"), v.num("at"))
    "interruptstart" -> Event.InterruptStart(v.num("start"))
    "interrupt" -> Event.Interrupt(v.num("start"), v.num("at"))
    "interruptcancel" -> Event.InterruptCancel(v.num("start"), v.num("end"))
    "idle" -> Event.Diag("idle", "info", mapOf("asleep" to v["asleep"], "at" to v["at"]))
    "diag" -> Event.Diag(
        v.str("code"),
        (v["level"] as String?) ?: "info",
        // Prefer a sender-provided "data" object; otherwise treat remaining fields as payload.
        (v["data"] as Map<*, *>?)?.obj()
            ?: v.filterKeys { it !in setOf("type", "code", "level") },
    )
    "wake" -> Wake.of(v)
    "take" -> Take.of(v)
    else -> null // unknown type: tolerate (forward compatibility)
}

// Any number, read as a Double.
private fun Map<String, Any?>.num(k: String): Double = (this[k] as Number).toDouble()

/** The levels a speech end carries, or null when the map has no "voiceDb" entry. */
fun levelOf(v: Map<String, Any?>?): PhraseLevel? {
    // A "voiceDb" key holding null still yields a PhraseLevel with a null voiceDb. "noiseDb" must
    // be present and numeric, or the cast throws.
    if (v == null || !v.containsKey("voiceDb")) return null
    return PhraseLevel(
        (v["voiceDb"] as Number?)?.toDouble(),
        (v["noiseDb"] as Number).toDouble(),
        (v["refDb"] as Number?)?.toDouble(),
    )
}

/**
 * A NaN slot in a level record means that level is absent.
 */
private fun orNull(x: Double): Double? = if (x.isNaN()) null else x

/**
 * Decode [count] chained event records of four doubles each (kind, value, at, extra) from [r].
 */
fun chainEvents(r: DoubleArray, count: Int): List<Event> {
    // Zero records give an empty list without touching r.
    if (count == 0) return emptyList()
    val events = ArrayList<Event>(count)
    // A level record attaches to the next speech end (or far-end speech).
    var level: PhraseLevel? = null
    for (i in 0 until count) {
        // Each record spans four slots, so record 3 reads r[12..15]. r must hold at least count *
        // 4 values.
        val b = i shl 2
        val v = r[b + 1]
        val at = r[b + 2]
        val why = r[b + 3]
        // Kinds not listed here, such as 4 to 6, are skipped without an event. The kind is
        // truncated to an Int first.
        when (r[b].toInt()) {
            0 -> events += Event.SpeechStart(v)
            1 -> {
                events += Event.SpeechEnd(v, at, level)
                level = null
            }
            // asleep is true only when the value is exactly 1.0.
            2 -> events += Event.Diag("idle", "info", mapOf("asleep" to (v == 1.0), "at" to at))
            // why must be 0, 1 or 2, the indices of WHY; any other value throws.
            3 -> events += Event.Diag(
                "focus.print", "info",
                mapOf("print" to (v == 1.0), "after" to at, "why" to WHY[why.toInt()]),
            )
            // A level is held until the next speech end (kind 1) or far-end speech (kind 8), which
            // clear it. A second level record before either of those replaces the first.
            7 -> level = PhraseLevel(
                voiceDb = orNull(v), noiseDb = at, refDb = orNull(why),
            )
            8 -> {
                events += Event.Diag(
                    "speech.far", "info", mapOf("start" to v, "end" to at) +
                        (level?.let {
                            mapOf<String, Any?>("voiceDb" to it.voiceDb, "noiseDb" to it.noiseDb, "refDb" to it.refDb)
                        } ?: emptyMap()),
                )
                level = null
            }
            9 -> events += Event.SpeechCancel(v)
        }
    }
    return events
}

private val WHY = listOf("silence", "forced", "wake")

/**
 * Decode a native reply into a [Part]: start time, audio, speech spans, diagnostics,
 * optional trace and wake words.
 */
fun partOf(bytes: ByteArray): Part {
    val d = Values.decode(bytes).obj()
    return Part(
        (d["start"] as Number).toDouble(),
        d["audio"] as FloatArray,
        d["speech"].arr().map { e -> e.obj().let { Speech(it.num("start"), it.num("end")) } },
        d["diag"].arr().mapNotNull { eventOf(it.obj()) as? Event.Diag },
        d["trace"]?.obj(),
        d["wakes"].arr().map { Wake.of(it.obj()) },
    )
}

/** A [Voiceprint] or a recording of the user at 16 kHz — no other type is part of the surface. */
fun checkVoice(voiceprint: Any?) {
    // null is accepted and means no voice is used.
    require(voiceprint == null || voiceprint is Voiceprint || voiceprint is FloatArray) {
        "voiceprint: a Voiceprint or a recording of the user at 16 kHz (FloatArray)"
    }
}

/**
 * Voice and its native options, separated once: a [Voiceprint] rides as-is; a raw
 * recording is embedded with [Timbre] here and also passed on as the sample.
 */
fun voiceOf(models: Models, voiceprint: Any?): Pair<Voiceprint?, FloatArray?> {
    checkVoice(voiceprint)
    return when (voiceprint) {
        is FloatArray -> {
            // The timbre model is checked before Timbre is built. The Timbre instance is closed
            // once the embedding is made.
            models.need("timbre")
            Pair(Timbre(models).use { it.embed(voiceprint) }, voiceprint)
        }
        else -> Pair(voiceprint as Voiceprint?, null)
    }
}

/** Build the options map sent to the native call. */
fun processOptions(
    focus: Boolean, print: Voiceprint?, strength: Double, cue: Boolean?,
    speech: SpeechParams?, normalize: Boolean, trace: Boolean, rate: Int,
    words: List<Any?>?, context: String, sample: FloatArray? = null,
): Map<String, Any?> = mapOf(
    "focus" to if (!focus && print == null) null else mapOf(
        "print" to print?.embedding?.map { it.toDouble() },
        "strength" to strength,
    ) + (if (sample == null) emptyMap() else mapOf(
        "sample" to sample.map { it.toDouble() },
    )),
    "cue" to cue,
    "speech" to (speech ?: SpeechParams()).value(),
    "normalize" to normalize,
    "trace" to trace,
    "rate" to rate.toDouble(),
    "spot" to (words ?: emptyList()).map { Word.of(it).value }
        .takeIf { it.isNotEmpty() }?.let { mapOf("words" to it, "context" to context) },
)

/** Require the models the options enable ([Models.need] fails for the missing piece). */
internal fun check(models: Models, opts: Map<String, Any?>) {
    // Focus needs both the focus and cue models. Without focus, cue is required only when
    // explicitly true, since null leaves it unset.
    if (opts["focus"] != null) models.need("focus", "cue")
    else if (opts["cue"] == true) models.need("cue")
    if (opts["spot"] != null) models.need("spot")
}

/**
 * Run the pipeline over [pcm] and decode the reply.
 *
 * - [voiceprint] a [Voiceprint] rides as-is; a raw 16 kHz recording of the user is
 *   embedded with [Timbre] first and passed along as the sample.
 * - [rate] is the sample rate of [pcm]; other rates are resampled to 16 kHz.
 */
@JvmOverloads
fun process(
    models: Models,
    pcm: FloatArray,
    rate: Int = 16_000,
    focus: Boolean = false,
    voiceprint: Any? = null,
    strength: Double = 1.0,
    cue: Boolean? = null,
    speech: SpeechParams? = null,
    normalize: Boolean = false,
    trace: Boolean = false,
    words: List<Any?>? = null,
    context: String = "anywhere",
): Part {
    val (print, sample) = voiceOf(models, voiceprint)
    // The options state 16_000 rather than [rate] because processWith resamples pcm to 16 kHz
    // before the native call.
    return processWith(
        models, pcm, rate,
        processOptions(focus, print, strength, cue, speech, normalize, trace, 16_000, words, context, sample))
}

/** Blocking core under [process]: check, resample, infer, decode. */
fun processWith(models: Models, pcm: FloatArray, rate: Int, opts: Map<String, Any?>): Part {
    check(models, opts)
    // Audio already at 16 kHz is passed through without a copy.
    val pcm16k = if (rate == 16_000) pcm else resample(pcm, rate, 16_000)
    val bytes = Values.encode(opts)
    return partOf(models.pinned {
        Native.process(
            models.ptr("focus"), models.ptr("cue"), models.ptr("spot"), models.ptr("timbre"),
            pcm16k, pcm16k.size, bytes,
        )
    })
}

/** Encode the options of a chained step. */
internal fun chainOptions(
    gate: Boolean, normalize: Boolean, strength: Double, print: Voiceprint?, sample: FloatArray?,
    speech: SpeechParams?, sleep: Boolean, near: Boolean,
): ByteArray = Values.encode(mapOf(
    "gate" to gate,
    "normalize" to normalize,
    "strength" to strength,
    "print" to print?.embedding,
    "sample" to sample,
    "speech" to (speech ?: SpeechParams()).value(),
    "sleep" to sleep,
    "levels" to true,
    "near" to near,
))

/**
 * Resample mono float-32 audio between sample rates.
 */
fun resample(pcm: FloatArray, inRate: Int, outRate: Int): FloatArray {
    Garronex.native()
    return Native.resample(pcm, pcm.size, inRate.toDouble(), outRate.toDouble())
}
