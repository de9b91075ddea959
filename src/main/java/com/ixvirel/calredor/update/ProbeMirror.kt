/*
 * Fetches text for a URL through one mirror and sends it into a shared channel, or null on any
 * failure; trySend does not suspend.
 */
package com.ixvirel.calredor.update

import kotlinx.coroutines.channels.Channel

// 经镜像请求该地址，把结果发到通道；请求失败时发送 null。
internal suspend fun probeMirror(ch: Channel<String?>, m: String, url: String) {
    ch.trySend(runCatching { Updater.getText(Updater.mirrorUrl(m, url), 10_000) }.getOrNull())
}
