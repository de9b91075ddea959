package ai.garronex

/// Forwards to `silenced` on the input.
internal class LostSilenced(private val receiver: GarronexInput) : (Boolean) -> Unit {
  /**
   * Passes the flag through unchanged to the receiver given at construction.
   */
  override fun invoke(silent: Boolean) {
    receiver.silenced(silent)
  }
}
