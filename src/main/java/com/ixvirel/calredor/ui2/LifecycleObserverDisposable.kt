/*
 * Removes a lifecycle observer from its owner when the Compose disposable effect ends, so the
 * observer stops receiving events after the composition leaves.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifeOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifeOwner.lifecycle.removeObserver(observer)
    }
}
