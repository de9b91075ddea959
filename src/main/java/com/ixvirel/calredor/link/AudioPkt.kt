/*
 * Carries one audio buffer with its sequence, format, codec, timestamp and session.
 */
package com.ixvirel.calredor.link

class AudioPkt(
    val seq: Int,
    val buffer: ByteArray,
    val sampleRate: Int,
    val channels: Int,
    val format: Int,
    val codec: Int,
    val timestamp: Long,
    val sessionId: Long,      // 流会话号
    val isFec: Boolean,
)
