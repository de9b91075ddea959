/*
 * Runs the view model's latency check; if it throws, logs a warning with the message and returns
 * null instead.
 */
package com.ixvirel.calredor.ui2

import com.ixvirel.calredor.L
import com.ixvirel.calredor.LatencyReport
import com.ixvirel.calredor.LatencySnapshot
import com.ixvirel.calredor.MainViewModel

fun checkLatency(model: MainViewModel): Pair<LatencySnapshot, LatencyReport>? = runCatching {
        model.latencyCheck()
    }
        .onFailure { L.w("延迟自检失败：${it.message}") }
        .getOrNull()
