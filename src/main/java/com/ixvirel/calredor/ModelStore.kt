/*
 * Finds model files by name in two places, the app's internal models directory first and then its
 * external app-specific one, and works out the installed voices from the file names there. A voice
 * id is the part of a file name before its `_stream` suffix, and it counts only if that suffix
 * belongs to a live generator model. The current voice is read from Prefs and checked against that
 * list. Asset extraction uses the same lookup, so a model already present in either directory is
 * never copied again.
 */
package com.ixvirel.calredor

import android.content.Context
import java.io.File

/**
 * 模型文件的存放与查找。
 *  • 内部目录 files/models：下载、导入、从安装包释放的模型都落这里；
 *  • 外部专属目录 Android/data/<包名>/files/models：用户自己拷进来的模型。
 * 查找时先内部后外部。
 *
 * 音色文件名 = 音色 id + `_stream…` 后缀。代码里按默认音色 atri48 的名字（atri48_stream…）取文件，
 * 换音色时经 [voiceFile] 换成该音色的同名文件。
 */
object ModelStore {

    private const val BASE_VOICE = "atri48"
    private const val VOICE_KEY = "voice"   // 当前音色（Prefs.main）

    /** 实时变声各档生成器模型：标准、500ms 块省电档、兼容档（只走 ORT） */
    val LIVE_NETG_ALL = listOf(
        "atri48_stream_netg.onnx",
        "atri48_stream_netg_b50_l55.onnx",
        "atri48_stream_netg_compat.onnx",
    )

    /** 句级模型（文件变声的整句推理，40 kHz）：仓库 file 字段当音色 "file" 装进来的文件 */
    const val FILE_MODEL = "file_stream_full.onnx"

    /** 仓库清单里许可的基础依赖文件名 */
    val required = setOf("hubert_base.onnx")
    val optional = setOf(FcpeStore.FILE)

    /** 音色文件名：<音色 id><_stream 后缀>；id 只含字母（含中文等）、数字、_ -，与 .pth 导入取的名字一致 */
    val VOICE_RE = Regex("([\\p{L}\\p{N}_-]+?)(_stream[A-Za-z0-9_.-]*)")

    fun internalDir(ctx: Context): File = File(ctx.filesDir, "models")

    /**
     * When getExternalFilesDir returns null, for example because external storage is unavailable,
     * this falls back to files/ext/models on internal storage.
     */
    fun externalDir(ctx: Context): File = File(ctx.getExternalFilesDir(null) ?: File(ctx.filesDir, "ext"), "models")

    fun candidateDirs(ctx: Context): List<File> = listOf(internalDir(ctx), externalDir(ctx))

    /** 按文件名找已装好的模型，先内部后外部；都没有为 null */
    fun locate(ctx: Context, name: String): File? =
        candidateDirs(ctx).map { File(it, name) }.firstOrNull { it.isFile }

    /** 默认音色的文件名换成 [voice] 的：voiceFile("yui", "atri48_stream_index.bin") = "yui_stream_index.bin" */
    fun voiceFile(voice: String, name: String): String = voice + name.removePrefix(BASE_VOICE)

    /** 装了实时生成器模型的音色 id（去重、排序） */
    fun voices(ctx: Context): List<String> {
        // This gives suffixes such as "_stream_netg.onnx". A voice with any one of the three
        // variants counts, so "yui_stream_netg_compat.onnx" alone lists "yui".
        val netg = LIVE_NETG_ALL.map { it.removePrefix(BASE_VOICE) }
        // A missing directory gives null from listFiles and adds nothing. An id found in both
        // directories is kept once by distinct.
        return candidateDirs(ctx).flatMap { it.listFiles()?.toList().orEmpty() }
            .mapNotNull { f -> VOICE_RE.matchEntire(f.name)?.groupValues?.takeIf { f.isFile && it[2] in netg }?.get(1) }
            .distinct().sorted()
    }

    /** 当前音色：记下的那个还在就用它，否则第一个已装的；一个都没有为 null */
    fun currentVoice(ctx: Context): String? {
        val vs = voices(ctx)
        // A stored id whose files have gone is ignored, and the alphabetically first installed
        // voice is used instead.
        return Prefs.main(ctx).getString(VOICE_KEY, null)?.takeIf { it in vs } ?: vs.firstOrNull()
    }

    /** 记下当前音色 */
    fun setCurrentVoice(ctx: Context, voice: String) = Prefs.main(ctx).edit().putString(VOICE_KEY, voice).apply()

    /**
     * 安装包 assets/models 里带的模型：本机还没有的释放进内部目录。
     * @return 这次释放的个数
     */
    fun ensureExtractedFromAssets(ctx: Context, onProgress: (done: Int, total: Int, file: String) -> Unit): Int {
        // Any failure while listing assets is treated as having no assets, so the method returns
        // 0.
        val names = runCatching { ctx.assets.list("models")?.toList().orEmpty() }.getOrDefault(emptyList())
        // A copy already in the external directory also counts as installed, so that name is
        // skipped.
        val todo = names.filter { locate(ctx, it) == null }
        // The callback gets done = index before each copy. For three files that is 0/3, 1/3 and
        // 2/3.
        todo.forEachIndexed { i, n ->
            onProgress(i, todo.size, n)
            File(internalDir(ctx), n).writeAtomic { tmp ->
                ctx.assets.open("models/$n").use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
            }
        }
        // This is the closing 3/3 call, with an empty file name. It is sent only when something
        // was extracted.
        if (todo.isNotEmpty()) onProgress(todo.size, todo.size, "")
        L.i("模型：从安装包释放 ${todo.size} 个（共 ${names.size} 个）")
        return todo.size
    }
}
