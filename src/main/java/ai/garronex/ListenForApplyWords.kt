package ai.garronex

/// Calls `applyWords` on the input.
internal class ListenForApplyWords(private val receiver: GarronexInput) : () -> Unit {
  /**
   * Each invocation calls applyWords once on the receiver given at construction.
   */
  override fun invoke() {
    receiver.applyWords()
  }
}
