/*
 * Exports a result file to the music collection, optionally encoding it to m4a first, and reports
 * the final location or the error through view-model state.
 */
package com.ixvirel.calredor

import java.io.File

fun exportResultAction(m4a: Boolean, model: MainViewModel, f: File) {
    runCatching {
        val out = if (m4a) {
            // The m4a takes f's base name in the output directory, so take.wav becomes take.m4a.
            val mf = File(AudioIo.outputDir(model.ctx), f.nameWithoutExtension + ".m4a")
            // An already encoded m4a is reused
            if (!mf.exists()) {
                val t0 = System.currentTimeMillis()
                AudioIo.encodeM4a(f, mf)
                L.i("导出 m4a ${mf.length() shr 10}KB 用时 ${System.currentTimeMillis() - t0}ms")
            }
            mf
        } else f
        val loc = AudioIo.copyToMusic(model.ctx, out, if (m4a) "audio/mp4" else "audio/wav")
        // When copyToMusic returns null, the local absolute path is reported instead.
        model._state.value =
            model._state.value.copy(status = tr("已导出到 {0}", loc ?: out.absolutePath))
    }.onFailure {
        L.e("导出失败", it)
        model._state.value =
            model._state.value.copy(error = tr("导出失败：{0}", it.message))
    }
}
