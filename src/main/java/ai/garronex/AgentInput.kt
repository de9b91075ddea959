package ai.garronex

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A streaming microphone for a realtime voice agent. Audio is delivered
 * to the `onAudio` callback in [AgentOptions.output]'s format, rate and
 * chunk duration.
 *
 * Normally obtained from [start].
 */
class AgentInput private constructor(
    context: Context,
    private val opts: AgentOptions,
    private val onAudio: ((ByteArray) -> Unit)?,
) : GarronexInput(context, true, opts.device) {

  init {
    // Only a ready Voiceprint is taken here. A FloatArray recording is embedded later by
    // resolveVoice.
    print = opts.voiceprint as? Voiceprint
  }

  /**
   * Never below 16ms. For example, 40ms gives round(2.5) = 3, so 48ms, and 5ms gives 16ms.
   */
  private val output = opts.output.run {
    // Round to nearest multiple of 16ms
    copy(chunkMs = maxOf(16, Math.round(chunkMs / 16.0).toInt() shl 4))
  }
  private var raw = FloatArray(0)
  private var rawFill = 0

  // Embedding of a recorded voiceprint, set by resolveVoice
  @Volatile private var recorded: Voiceprint? = null

  override fun models() = listOf("focus", "cue")
  override fun wantsBackground() = learning || opts.onlyMyVoice
  override fun learns() = farCalled

  private fun outputValue(utterance: Boolean) = mapOf(
    "format" to (if (output.format == Format.S16) "s16" else "f32"),
    "rate" to output.rate,
    "chunkMs" to output.chunkMs,
    "audio" to true,
    "utterance" to utterance,
  )

  override suspend fun resolveVoice() {
    val component = opts.voiceprint as? FloatArray ?: return
    // The recording is embedded at most once per input.
    recorded?.let { return }

    val voiceprint = embedRecording(component)
    recorded = voiceprint
    // With no prior voiceprint, fall back to the recorded one
    if (print == null && sample == null) {
      print = voiceprint
      sample = component
    }
  }

  override fun reference(): Voiceprint? {
    // An explicit Voiceprint takes precedence over the recorded one. While learning, no reference
    // is returned.
    if (opts.onlyMyVoice && !learning) return opts.voiceprint as? Voiceprint ?: recorded
    return null
  }

  override fun rawOutput() = outputValue(false)
  override fun audio(chunk: ByteArray) { onAudio?.invoke(chunk) }

  override fun rawRate() = output.rate
  override fun rawChunk(pcm: FloatArray) {
    if (raw.isEmpty()) {
      // Sized once from the rounded output. For example, 16000 Hz at 48ms holds 768 samples.
      // Samples past a full chunk carry over to the next call.
      raw = FloatArray(Math.round(output.rate * output.chunkMs / 1000.0).toInt())
    }
    for (s in pcm) {
      raw[rawFill++] = s
      if (rawFill == raw.size) {
        // Reset before emitting, so the same array fills the next chunk.
        rawFill = 0
        // Two bytes per S16 sample, four per f32, written little-endian.
        val byteSize = raw.size * (if (output.format == Format.S16) 2 else 4)
        val buffer = ByteBuffer.allocate(byteSize).order(ByteOrder.LITTLE_ENDIAN)
        if (output.format == Format.S16) toInt16(raw).forEach { buffer.putShort(it) }
        else raw.forEach { buffer.putFloat(it) }
        // Each chunk gets a newly allocated array, so the callback may keep it.
        audio(buffer.array())
      }
    }
  }

  override fun pipelineOptions() = agentPipelineOptions(opts, print, outputValue(true), sample, learning)

  override suspend fun startWords(): Map<String, Any?>? {
    val wake = opts.wake ?: return null
    val needsText = wake.words.any { typed(it) }
    // Lex is loaded only when some word needs typing. The use call closes it, and it also accepts
    // null.
    val lex = if (needsText) Lex(Garronex.models(app, listOf("lex"))) else null
    return lex.use {
      mapOf("words" to wake.compiled(it).map { word -> word.value }, "context" to wake.context)
    }
  }

  /**
   * Set the wake words after starting (or change them later), in the
   * same form as [AgentOptions.wake].
   *
   * @param context A plain-language hint about where these wake
   *   words occur (e.g. `"anywhere"`).
   * @return a handle whose `close` clears the wake words again.
   */
  @JvmOverloads
  fun spot(words: List<Any>, context: String = "anywhere"): AutoCloseable {
    val w = words.map { Word.of(it) }
    listenFor(w, context)
    // Closing sets an empty list with the default context, whatever words are current then.
    return AutoCloseable { listenFor(emptyList(), "anywhere") }
  }

  companion object {
    /** Start streaming microphone audio at [AgentOptions.output]'s rate and
     * format; each emitted chunk is passed to [onAudio].
     *
     * @throws GarronexException if the input can't be started.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(GarronexException::class)
    fun start(
      context: Context, options: AgentOptions = AgentOptions(),
      onAudio: ((ByteArray) -> Unit)? = null,
    ): AgentInput {
      // Checked before the microphone starts, so bad wake words throw without opening it.
      if (Garronex.supported) options.wake?.check()
      val input = AgentInput(context, options, onAudio)
      input.start()
      return input
    }
  }
}
