package com.ixvirel.calredor

import android.content.Context
import java.io.File

/**
 * TTS 模型文件的存放：files/tts（仓库下载、导入都落这里）。
 * 模型本体是 [FILES]；各语气的参考特征在 ref/<语气>.refbin。本体齐、默认语气有参考才算就绪。
 */
object TtsAssetStore {
    /** 合成模型本体：缺一个就不能合成 */
    val FILES = listOf("tts.onnx", "tokens.txt")

    fun dir(ctx: Context): File = File(ctx.filesDir, "tts").apply { mkdirs() }

    /** 语气 [emotion] 的参考特征文件（相对 [dir]） */
    fun refPath(emotion: String) = "ref/$emotion.refbin"

    /** 导入、释放认的全部文件（相对 [dir]）：本体 + 各语气的参考特征 */
    val names: Set<String> get() = (FILES + RefFeatureStore.EMOTIONS.map(::refPath)).toSet()

    /** 还缺的本体文件 */
    fun missing(ctx: Context): List<String> = FILES.filter { !File(dir(ctx), it).isFile }

    /** 有参考特征的语气，按 [RefFeatureStore.EMOTIONS] 的顺序 */
    fun refs(ctx: Context): List<String> = RefFeatureStore.EMOTIONS.filter { File(dir(ctx), refPath(it)).isFile }

    /** 能合成：本体齐，默认语气有参考特征 */
    fun ready(ctx: Context): Boolean = missing(ctx).isEmpty() && RefFeatureStore.EMOTIONS.first() in refs(ctx)

    /**
     * 安装包 assets/tts 里带的 TTS 文件（路径同 [names]）：本机还没有的释放进 [dir]。
     * @return 这次释放的个数
     */
    fun ensureExtractedFromAssets(ctx: Context, onProgress: (done: Int, total: Int, file: String) -> Unit): Int {
        val todo = names.filter { n -> !File(dir(ctx), n).isFile && runCatching { ctx.assets.open("tts/$n").close() }.isSuccess }
        todo.forEachIndexed { i, n ->
            onProgress(i, todo.size, n)
            File(dir(ctx), n).writeAtomic { tmp -> ctx.assets.open("tts/$n").use { inp -> tmp.outputStream().use { inp.copyTo(it) } } }
        }
        if (todo.isNotEmpty()) onProgress(todo.size, todo.size, "")
        L.i("TTS：从安装包释放 ${todo.size} 个")
        return todo.size
    }
}
