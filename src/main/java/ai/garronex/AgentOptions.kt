package ai.garronex

import android.media.AudioDeviceInfo

/**
 * Options for a streaming microphone.
 *
 * Pass one to [AgentInput.start].
 */
data class AgentOptions @JvmOverloads constructor(
  /** The voice to listen for; validated on construction. */
  val voiceprint: Any? = null,
  /** Output format, rate, and chunk duration. */
  val output: Output = Output(),
  /** Seconds of recent speech to keep. */
  val keepRecent: Double = 0.0,
  /** Whether to include the focus trace. */
  val trace: Boolean = false,
  /** The microphone to capture from; `null` for the default. */
  val device: AudioDeviceInfo? = null,
  val near: Boolean = false,
  /** Turn parameters. */
  val turn: TurnParams = TurnParams(),
  /** Wake words; checked on start when Garronex is supported. */
  val wake: WakeWords? = null,
  /** Hear only the target voice. */
  val onlyMyVoice: Boolean = false,
) {
  /**
   * Runs on every construction, including copy, so an invalid voiceprint throws before any input
   * starts.
   */
  init {
    checkVoice(voiceprint)
  }
}
