package com.ixvirel.calredor

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException

/**
 * `.pth` 装入的收尾：同一个来源同时只转换一次，转好的两档生成器整组发布进模型库。
 */
object PthInstall {

    /** 各档生成器的文件后缀，与 L35（标准档）、L55（省电档）依次配对：音色 id + 后缀就是 [ModelStore] 找的文件名 */
    val suffixes: List<String> = listOf(LiveRvc.NETG, LiveRvc.NETG_B50).map { ModelStore.voiceFile("", it) }

    private val running = ConcurrentHashMap<String, CompletableFuture<String>>()

    /** 同一个 [key]（来源）正在转换时不再开第二次：等那一次的结果；否则执行 [work] */
    fun convertOnce(key: String, displayName: String, work: () -> String): String {
        val mine = CompletableFuture<String>()
        val other = running.putIfAbsent(key, mine)
        if (other != null) {
            L.i("pth 导入 $displayName：同一个文件已在转换，等它完成")
            return try { other.get() } catch (e: ExecutionException) { throw e.cause ?: e }
        }
        try {
            return work().also { mine.complete(it) }
        } catch (t: Throwable) {
            mine.completeExceptionally(t); throw t
        } finally {
            running.remove(key)
        }
    }

    /**
     * 暂存目录 [staging] 里的 <base><后缀> 整组搬进 [modelDir]。同名音色原有的各档生成器（内部和外部目录里的）
     * 先删掉，免得新音色混着旧音色的某一档。
     */
    fun publish(modelDir: File, externalDir: File, staging: File, base: String) {
        val staged = suffixes.map { File(staging, base + it) }.filter { it.isFile }
        for (d in listOf(modelDir, externalDir))
            for (n in ModelStore.LIVE_NETG_ALL) File(d, ModelStore.voiceFile(base, n)).delete()
        for (f in staged)
            Files.move(f.toPath(), File(modelDir, f.name).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        L.i("pth 导入：已发布 ${staged.joinToString { it.name }}")
    }
}
