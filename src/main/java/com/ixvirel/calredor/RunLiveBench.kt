/*
 * Starts live mode through toggleLive only when both state and MicInjector report it off.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.inject.MicInjector

private suspend fun MainViewModel.runLiveBench() {
    if (!_state.value.liveOn && !MicInjector.liveOn) {
        L.i("UI 线程寻优已结束，补上刚才的「开始变声」")
        toggleLive()
    }
}
