/*
 * Downloads an update asset into cache/updates, trying each source from Updater.plan in turn.
 * Progress from fetchTo's callback goes to both the shared State and a notification. UpdateService
 * starts before the first attempt, and success hands the file to Updater.done. Cancellation is
 * rethrown, so it ends the loop instead of moving on to the next source.
 */
package com.ixvirel.calredor.update

import android.content.Context
import com.ixvirel.calredor.L
import com.ixvirel.calredor.tr
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

// 清理旧缓存后依次尝试各下载源，全部失败则报错。
internal suspend fun CoroutineScope.downloadUpdate(app: Context, asset: Updater.Asset, rel: Updater.Release) {
    val dir = File(app.cacheDir, "updates").apply { mkdirs() }
    // Deletes every cached file except the target and its .part file, so a partial file for the
    // same asset is kept.
    dir.listFiles()?.filter { it.name !in setOf(asset.name, asset.name + ".part") }?.forEach { it.delete() }
    val file = File(dir, asset.name)
    // A finished earlier download is reused: with an expected size of 1000 and a 1000-byte file,
    // done runs without fetching; a size of 0 skips this check.
    if (asset.size > 0 && file.length() == asset.size) { Updater.done(app, rel, file); return }

    var lastErr = tr("下载失败")
    Updater.noteText = Triple("", 0L, asset.size); Updater.noteBps = 0.0
    Updater._state.value = Updater.State.Downloading(rel, 0, asset.size, tr("测速中…"), 0.0)
    UpdateService.start(app)
    for (url in Updater.plan(app, asset.url)) {
        ensureActive()
        val name = Updater.nameOf(url)
        try {
            Updater.fetchTo(Updater.mirrorUrl(url, asset.url), file, asset.size) { p, t, bps ->
                Updater._state.value = Updater.State.Downloading(rel, p, t, name, bps)
                Updater.progressNote(app, rel.tag, p, t, name)
            }
            L.i("更新：从 ${name} 下载完成 ${file.length()} 字节")
            Updater.done(app, rel, file); return
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { lastErr = "$name：${e.message}"; L.w("更新：$lastErr，换下一个") }
    }
    // Reached only after no source succeeded; lastErr holds the last source's error, or the
    // generic text if plan gave no URLs.
    UpdateService.stop(app); Updater.cancelNote(app)
    Updater._state.value = Updater.State.Fail(lastErr); Updater.failNote(app, rel.tag, lastErr)
}
