package ai.garronex

/** The live session: feed blocks of any length. */
class Live @JvmOverloads constructor(
  private val models: Models,
  val rate: Int,
  gate: Boolean = false,
  normalize: Boolean = false,
  strength: Double = 1.0,
  voiceprint: Any? = null,
  speech: SpeechParams? = null,
  sleep: Boolean = true,
  near: Boolean = false,
) : AutoCloseable {
  private val handle: Handle
  private var out = FloatArray(0)

  init {
    models.need("focus", "cue")
    val (pr, sample) = voiceOf(models, voiceprint)
    val bs = chainOptions(
      gate, normalize, strength, pr, sample, speech, sleep, near,
    )
    handle = models.pinned {
      Handle(Native.liveNew(
        models.ptr("focus"), models.ptr("cue"), models.ptr("timbre"), rate.toDouble(), bs,
      ), Native::liveFree)
    }
  }

  internal var events: List<Event> = emptyList()
  internal val output: FloatArray get() = out
  internal fun pushInto(pcm: FloatArray, n: Int): Int {
    // Extra output frames beyond the input, scaled by rate; 16000 Hz gives (16 + 1) shl 7 = 2176.
    val room = (rate / 1000 + 1) shl 7
    val needed = n + room
    // The buffer only grows and is reused by every push.
    if (out.size < needed) out = FloatArray(needed)
    // low 32 bits: event count, high 32 bits: output frames
    val packed = Native.livePush(handle.value, pcm, n, out)
    val meta = (packed and 0xffffffffL).toInt()
    val outN = (packed ushr 32).toInt()
    // Events are fetched from native code only when the packed count says there are some.
    events = if (meta == 0) emptyList() else
      chainEvents(Native.liveEvents(handle.value), meta)
    return outN
  }
  @Synchronized
  @JvmOverloads
  fun push(pcm: FloatArray, n: Int = pcm.size): Pair<FloatArray, List<Event>> {
    val outN = pushInto(pcm, n)
    // Copied because the next push overwrites out.
    return out.copyOf(outN) to events
  }
  fun push(pcm: ShortArray): Pair<FloatArray, List<Event>> = push(samples(pcm))

  /** Swap the speaker being kept. */
  fun setVoiceprint(voiceprint: Any?) {
    val (pr, sample) = voiceOf(models, voiceprint)
    // voiceOf runs before taking the lock, so only the native calls are serialized with push.
    synchronized(this) {   // serialized with push
      Native.liveSetPrint(handle.value, pr?.embedding)
      // A null sample keeps whatever sample was set before.
      if (sample != null) Native.liveSetSample(handle.value, sample)
    }
  }

  /** The processing strength, applied live. */
  @Synchronized
  fun setStrength(s: Double) = Native.liveSetStrength(handle.value, s)

  /** Process or bypass. */
  @Synchronized
  fun setEnabled(on: Boolean) = Native.liveSetEnabled(handle.value, on)

  /** Listen or standby. */
  @Synchronized
  fun setListen(on: Boolean) = Native.liveListen(handle.value, on)

  /** Hold the mask; [release] lets it go again. */
  @Synchronized
  fun hold() = Native.liveHold(handle.value, true)
  @Synchronized
  fun release() = Native.liveHold(handle.value, false)

  /** The current input gain, in dB. */
  @get:Synchronized
  val inputGainDb: Double
    get() = Native.liveGet(handle.value, 5)

  /** True while someone is speaking. */
  @get:Synchronized
  val speaking: Boolean
    get() = Native.liveGet(handle.value, 0) == 1.0

  /** True while the session is idle. */
  @get:Synchronized
  val sleeping: Boolean
    get() = Native.liveGet(handle.value, 1) == 1.0

  @Synchronized
  override fun close() = handle.close()
  @Suppress("deprecation")
  protected fun finalize() = handle.close()
}
