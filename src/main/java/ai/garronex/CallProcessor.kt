package ai.garronex

import kotlin.math.ceil

/**
 * Process a call's audio in place. [process] takes a frame of any shape, mixes it to mono, routes it
 * through the live pipeline ([Live.pushInto]), and writes the result back into the frame in the
 * **same** shape, returning the events that fired.
 *
 * Threading matches [Live]: `process`, `reset`, the setters, and [close] are serialized, so call them
 * from any thread; a sample-rate change reopens the stream.
 *
 * Output lags input by [LEAD] seconds (the cue hold).
 */
class CallProcessor @JvmOverloads constructor(
    private val models: Models,
    voiceprint: Voiceprint? = null,
    strength: Double = 1.0,
    private val normalize: Boolean = false,
    private val speech: SpeechParams? = null,
) : AutoCloseable {
    private var strength: Double = strength
    /**
     * Runs during construction, before any field below, so a missing focus or cue model, or a
     * print that is not 192 values long, fails the constructor.
     */
    private var print: Voiceprint? = voiceprint.also {
        models.need("focus", "cue")
        it?.let { v ->
            require(v.embedding.size == 192) {
                "a print of ${v.embedding.size} values: Focus takes 192"
            }
        }
    }
    private var live: Live? = null
    private var rate = 0
    private var enabled = true
    private var mono = FloatArray(0)
    private var scratch = FloatArray(0)
    private var held = FloatArray(0)
    private var count = 0
    private var closed = false

    /** Drop the open stream — call between separate buffers. */
    @Synchronized
    fun reset() { live?.close(); live = null }

    /**
     * Process [frame] in place and return what fired. [channels] interleaved. Any cadence.
     */
    @JvmOverloads
    @Synchronized
    fun process(frame: FloatArray, rate: Int, channels: Int = 1, n: Int = frame.size / channels): List<Event> {
        // Once closed, the frame is left untouched and no events are returned.
        if (closed) return emptyList()
        val e = stream(rate)
        // Grows only, never shrinks, so a smaller frame reuses the larger buffer.
        if (mono.size < n) mono = FloatArray(n)
        for (i in 0 until n) { // shared with the detector AND overwritten below: read, then write
            var s = 0.0
            for (c in 0 until channels) s += frame[i * channels + c]
            // Channels are averaged, so stereo 0.5 and -0.5 give 0.
            mono[i] = (s / channels).toFloat()
        }
        val m = e.pushInto(mono, n)
        val events = e.events
        val out = e.output
        // Grows to double the size or to the exact need, whichever is larger.
        if (held.size < count + m) held = held.copyOf(maxOf(held.size shl 1, count + m))
        out.copyInto(held, count, 0, m); count += m
        // Emit the OLDEST n, hold the rest: deficit silence first, then the carry.
        val deficit = maxOf(0, n - count)
        // Fewer than n samples held means the front is padded. For example, n=480 with 300 held
        // gives 180 zeros, then the 300.
        for (i in 0 until n) {
            val v = if (i < deficit) 0f else held[i - deficit]
            for (c in 0 until channels) frame[i * channels + c] = v
        }
        val emitted = n - deficit
        // The unemitted tail moves to the front so the next call emits it first.
        held.copyInto(held, 0, emitted, count); count -= emitted
        return events
    }

    /**
     * The 16-bit convenience: the same in-place processing, converting int16↔float32 at the boundary.
     * Same cadence rules and latency as the float `process`.
     */
    @JvmOverloads
    @Synchronized
    fun process(frame: ShortArray, rate: Int, channels: Int = 1, n: Int = frame.size / channels): List<Event> {
        val len = n * channels
        if (scratch.size < len) scratch = FloatArray(len)
        // Dividing by 32768 maps -32768..32767 into -1.0 up to just under 1.0.
        for (i in 0 until len) scratch[i] = (frame[i] / 32768.0).toFloat()
        val events = process(scratch, rate, channels, n)
        // Negatives scale by 32768 and positives by 32767, so after clamping -1.0 gives -32768 and
        // 1.0 gives 32767 without wrapping.
        for (i in 0 until len) frame[i] = (scratch[i].toDouble().coerceIn(-1.0, 1.0) * (if (scratch[i] < 0) 32768.0 else 32767.0)).toInt().toShort()
        return events
    }

    private fun stream(r: Int): Live {
        val old = live
        // The stream is reused only while the rate is unchanged.
        if (old != null && r == rate) return old
        // A new rate discards the old stream and the samples still held at the old rate.
        old?.close()
        rate = r
        live = Live(models, r, normalize = normalize, strength = strength, voiceprint = print, speech = speech)
        // The new stream starts enabled, so a prior setEnabled(false) is reapplied. The hold is
        // then primed: at 48000 Hz, ceil(960.0) gives 960 silent samples.
        if (!enabled) live!!.setEnabled(false)
        // Prime the hold with LEAD seconds of silence.
        count = ceil(r * LEAD).toInt(); held = FloatArray(count shl 1)
        return live!!
    }

    /** Swap the kept (endpoint's) voice to another print mid-stream. A rate change on the next frame
     *  reopens and keeps it. */
    @Synchronized
    fun setVoiceprint(print: Voiceprint?) { this.print = print; live?.setVoiceprint(print) }
    @Synchronized
    fun setStrength(strength: Double) { this.strength = strength; live?.setStrength(strength) }
    @Synchronized
    fun setEnabled(on: Boolean) { enabled = on; live?.setEnabled(on) }

    @Synchronized
    override fun close() { closed = true; reset() }

    companion object { const val LEAD = 0.02 } // ~20 ms cue hold, SECONDS not samples
}
