/*
 * Sending-side interface. `send()` takes a slice of PCM shorts, defaulting to the whole array, and
 * the other members report counters, peer feedback and close state.
 */
package com.ixvirel.calredor.link

/** 正在推音频时的只读统计。 */
interface LinkTx {
    val transport: String
    val codec: String
    val sentPackets: Long
    val sentBytes: Long
    fun send(s: ShortArray, off: Int = 0, len: Int = s.size)
    val rttMs: Int
    val peerLoss: Float?
    val peerJitter: Float?
    val peerLatency: Int?
    val closed: Boolean
    val closeReason: String?
    fun close(reason: String)
}
