package com.ixvirel.calredor

import android.content.Context
import java.io.File

/** TTS 模型文件的存放：files/tts（仓库下载、导入都落这里）。 */
object TtsAssetStore {
    fun dir(ctx: Context): File = File(ctx.filesDir, "tts").apply { mkdirs() }
}
