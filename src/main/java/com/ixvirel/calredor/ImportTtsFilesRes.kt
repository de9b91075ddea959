/*
 * Copies user-picked files into the TTS asset directory, keeping only those whose bare file name
 * matches an entry in the allowed names set. A zip is scanned entry by entry and any other URI is
 * treated as one file. Each match goes through saveEntry, which writes a ".part" copy, renames it
 * over the target and publishes progress in the view model state. The first exception ends the
 * whole import as a failure, and files saved before it stay on disk.
 */
package com.ixvirel.calredor

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.zip.ZipInputStream

internal suspend fun MainViewModel.importTtsFilesRes(uris: List<Uri>, names: Set<String>): Result<Int> {
    var imported = 0
    return try {
        val root = TtsAssetStore.dir(ctx)

        // Streams one matched input to root/target and counts it; the caller owns and closes the
        // stream.
        fun saveEntry(target: String, stream: InputStream) {
            _state.value = _state.value.copy(importFile = target)
            val out = File(root, target)
            out.parentFile?.mkdirs()
            // 先写到 .part，写完再改名覆盖目标文件
            val part = File(out.path + ".part")
            part.outputStream().use { stream.copyTo(it, 1 shl 20) }
            // The old target is removed first so the rename does not run into an existing file; a
            // failed rename aborts the whole import.
            out.delete()
            if (!part.renameTo(out)) throw IOException(tr("改名失败：{0}", target))
            imported++
            _state.value = _state.value.copy(importDone = imported)
        }

        for (uri in uris) {
            // When the provider gives no display name, the last URI path segment is matched
            // instead.
            val name = queryName(uri) ?: uri.lastPathSegment.orEmpty()
            val base = name.substringAfterLast('/')
            if (base.lowercase(Locale.ROOT).endsWith(".zip")) {
                ctx.contentResolver.openInputStream(uri)!!.use { raw ->
                    ZipInputStream(raw.buffered(1 shl 20)).use { zin ->
                        while (true) {
                            val ze = zin.nextEntry ?: break
                            if (ze.isDirectory) continue
                            // Folders inside the zip are ignored and only the entry's file name is
                            // matched, so a later entry with the same name overwrites an earlier
                            // one.
                            val target = importTtsFilesTarget(names, ze.name.substringAfterLast('/'))
                            // saveEntry reads zin only to the end of the current entry and must
                            // not close it, or the next nextEntry call would fail.
                            if (target != null) saveEntry(target, zin)
                        }
                    }
                }
            } else {
                val target = importTtsFilesTarget(names, base)
                if (target != null) ctx.contentResolver.openInputStream(uri)!!.use { saveEntry(target, it) }
                else L.w("TTS 导入跳过：$base")
            }
        }
        Result.success(imported)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

/** 文件名（目录里显示的名字）；查不到为 null */
private fun MainViewModel.queryName(uri: Uri): String? = runCatching {
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
}.getOrNull()

/** 文件名 [base] 该落到的 TTS 路径：[names] 里同名的那个（ref/ 下的按文件名认）；不认识的为 null */
private fun importTtsFilesTarget(names: Set<String>, base: String): String? = names.firstOrNull { it.substringAfterLast('/') == base }
