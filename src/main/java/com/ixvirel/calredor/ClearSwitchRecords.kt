package com.ixvirel.calredor

import com.ixvirel.calredor.inject.MicInjector

/** 清除切换记录，结果或异常包进 Result。 */
internal suspend fun clearSwitchRecordsResult(model: MainViewModel): Result<String> =
    runCatching { MicInjector.clearSwitchRecords(model.ctx) }
