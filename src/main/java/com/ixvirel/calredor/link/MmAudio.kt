package com.ixvirel.calredor.link

// 音频帧：序号、时间戳、编解码、标志、采样数与负载字节。
class MmAudio(val seq: Int, val ts: Int, val codec: Int, val flags: Int, val samples: Int, val data: ByteArray)
