package com.ixvirel.calredor.update

import kotlinx.coroutines.channels.Channel

// 返回最先到达的探测结果。
internal suspend fun receiveMirror(ch: Channel<String?>): String? = ch.receive()
