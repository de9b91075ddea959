/*
 * Adapts a GarronexInput into a suspending callback that calls startLearning and ignores the scope
 * it receives.
 */
package ai.garronex

import kotlinx.coroutines.CoroutineScope

/// Starts learning on the input.
internal class StartModelsLearning(private val input: GarronexInput) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    input.startLearning()
  }
}
