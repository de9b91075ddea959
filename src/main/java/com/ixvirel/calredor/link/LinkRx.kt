/*
 * Read-only receive-side statistics. `transport` and `peer` describe the link, the other values
 * are counters and timings, and `stop()` is the only action.
 */
package com.ixvirel.calredor.link

/** 接收端的只读统计。 */
interface LinkRx {
    val transport: String
    val peer: String?
    val packets: Long
    val opusPackets: Long   // Opus 帧包数
    val jitterMs: Float
    val lost: Long
    val reordered: Long
    val rttMs: Int          // RTT（毫秒）
    val rejected: Long      // 被拒绝的包个数
    val late: Long          // 迟到丢弃的包，区别于 lost
    val extra: String
    fun stop()
}
