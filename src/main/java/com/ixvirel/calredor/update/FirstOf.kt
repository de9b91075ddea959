/*
 * Runs the blocks concurrently as child coroutines and returns the first non-null result. Each
 * block sends its result, or null on failure, into a channel.
 */
package com.ixvirel.calredor.update

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 并发执行多个探测任务，第一个非 null 立即返回。 */
internal suspend fun firstOf(blocks: List<suspend () -> String?>): String? = coroutineScope {
    if (blocks.isEmpty()) return@coroutineScope null
    // The buffer is as large as the number of blocks, so no send waits for a reader.
    val ch = Channel<String?>(blocks.size)
    val jobs = blocks.map {
        launch {
            val v = runCatching { it() }.getOrNull()
            withContext(NonCancellable) { ch.send(v) } // 必须送达，否则 receive() 死等 → 整个更新检查卡死
        }
    }
    var result: String? = null
    // Stops reading once a non-null result arrives; if every block gives null, all are read and
    // the result stays null.
    repeat(blocks.size) { if (result == null) result = ch.receive() }
    jobs.forEach { it.cancel() }
    result
}
