/*
 * Creates ONNX Runtime sessions for model files and keeps an ORT-format optimized copy of each
 * model in a cache subdirectory beside it. The File overload first memory-maps a matching cache.
 * If that fails, it deletes the cache and builds the session from the .onnx, saving the optimized
 * model through a .tmp file. Each session's options and mapped bytes are held in a weak map keyed
 * by the session, and closeOwned releases them. Protobuf parse failures become
 * IllegalStateException with a re-download message.
 */
package com.ixvirel.calredor

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * 首次创建 ORT 会话时把 ONNX 优化为 .ort 格式，并在模型目录下另存一份缓存；
 * 之后用 mmap 直接加载缓存以跳过优化。本类把这些封在这里，业务代码照常调用。
 */
object OrtLoad {
    private const val DIR = ".ortcache"
    private class Inputs(val options: OrtSession.SessionOptions, val modelBytes: ByteBuffer?)
    /**
     * Keys are weak, so an entry lasts only while its session is reachable; the values hold the
     * options and mapped buffer alive for that long.
     */
    private val keep = java.util.WeakHashMap<OrtSession, Inputs>()

    /** 会话绑定的资源（选项与模型字节）与会话同生命周期保存。 */
    private fun open(options: OrtSession.SessionOptions, modelBytes: ByteBuffer? = null, create: (OrtSession.SessionOptions) -> OrtSession): OrtSession =
        try { create(options).also { synchronized(keep) { keep[it] = Inputs(options, modelBytes) } } }
        catch (t: Throwable) { options.close(); throw t }

    /**
     * Closes the session before its options. Sessions not registered through open have no entry,
     * so only the session is closed.
     */
    internal fun OrtSession.closeOwned() {
        close()
        val state = synchronized(keep) { keep.remove(this) }
        state?.options?.close()
    }

    /**
     * Loads the .onnx with no caching; the File overload uses this as its last fallback.
     */
    fun create(env: OrtEnvironment, path: String, mk: () -> OrtSession.SessionOptions): OrtSession =
        open(mk()) { env.createSession(path, it) }

    /** 缓存文件名进版本号：ort 版本升级后旧缓存天然失配，自动重生成。 */
    private fun ver(): String = runCatching { OrtEnvironment.getEnvironment().version }
        .getOrDefault("x").replace(Regex("[^0-9A-Za-z.]"), "")
    /**
     * For example, model.onnx of 1024 bytes, modified at 5000, with the version lookup failing
     * gives .ortcache/model.onnx.1024.5000.vx.ort. Any change in size or mtime yields a new name.
     */
    private fun cacheOf(f: File) = File(
        File(f.parentFile, DIR),
        "${f.name}.${f.length()}.${f.lastModified()}.v${ver()}.ort")

    /** 删除该模型的优化缓存。 */
    fun dropCache(f: File) {
        // Deletes every entry whose name starts with the model name and a dot, .tmp files
        // included. It does nothing when the directory is missing.
        File(f.parentFile, DIR).listFiles()
            ?.filter { it.name.startsWith(f.name + ".") }?.forEach { it.delete() }
    }

    fun create(env: OrtEnvironment, f: File, mk: () -> OrtSession.SessionOptions): OrtSession {
        val cache = cacheOf(f)
        // A zero-length cache is treated as absent.
        if (cache.isFile && cache.length() > 0) {
            val t = System.nanoTime()
            // 映射或创建会话失败时删除缓存，回退到 onnx 加载。
            val session = runCatching {
                val buf = RandomAccessFile(cache, "r").use {
                    // The mapping stays valid after use closes the file.
                    it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.length()) }
                open(mk(), buf) { opts ->
                    opts.addConfigEntry("session.use_ort_model_bytes_directly", "1")
                    // With these entries the session reads directly from buf, which is why open
                    // stores buf with the session.
                    opts.addConfigEntry("session.use_ort_model_bytes_for_initializers", "1")
                    env.createSession(buf, opts)
                }
            }.onFailure {
                L.e("ort 缓存加载失败，删除并回退 onnx：${cache.name}", it); cache.delete() }
                .getOrNull()
            if (session != null) {
                L.i("ort mmap 加载 ${f.name} 用时 ${(System.nanoTime() - t) / 1_000_000}ms")
                return session
            }
        }
        val t = System.nanoTime()
        val dir = cache.parentFile
        val tmp = File(dir, cache.name + ".tmp")
        // Any failure here leaves writable false; the session is then created without saving an
        // optimized copy.
        val writable = runCatching { dir.mkdirs(); dir.isDirectory && dir.canWrite() }.getOrDefault(false)
        if (writable) cleanup(f, dir)
        runCatching {
            val opts = mk()
            open(opts) { o ->
                if (writable) {
                    o.setOptimizedModelFilePath(tmp.absolutePath)
                    o.addConfigEntry("session.save_model_format", "ORT")
                }
                env.createSession(f.absolutePath, o)
            }
        }.onSuccess {
            if (writable) {
                // The optimizer writes only to tmp, so a partial file never carries the cache
                // name. If the rename fails, the session is still returned.
                if (tmp.isFile && tmp.length() > 0 && tmp.renameTo(cache))
                    L.i("ort 已生成缓存 ${cache.name}（${cache.length() shr 20}MB）")
                else tmp.delete()
            }
            L.i("ort 首次加载 ${f.name} 用时 ${(System.nanoTime() - t) / 1_000_000}ms")
            // Because the lambda is inline, this returns from create itself.
            return it
        }.onFailure {
            // 清掉半截的临时缓存。
            tmp.delete()
            // 模型本身损坏时不再重试，直接报错。
            if (corrupt(it)) {
                L.e("ort 模型文件损坏：${f.name}（${f.length() shr 20}MB）", it)
                throw IllegalStateException(corruptMsg(f.name), it)
            }
            // 其他错误则不写缓存，直接加载原始 onnx。
            L.e("ort 另存失败，直接加载 ${f.name}", it)
        }
        // Retries without the save options, repeating the corruption check.
        try { return create(env, f.absolutePath, mk) }
        catch (e2: Throwable) {
            if (corrupt(e2)) throw IllegalStateException(corruptMsg(f.name), e2)
            throw e2
        }
    }

    /**
     * Walks the whole cause chain, treating null messages as empty.
     */
    fun corrupt(t: Throwable) = generateSequence(t) { it.cause }
        .map { it.message ?: "" }
        .any { "INVALID_PROTOBUF" in it || "Protobuf parsing failed" in it }

    fun corruptMsg(name: String) = "模型文件损坏：$name，请删除后从模型仓库重新下载"

    /** 清掉当前模型的旧缓存与残留临时文件，以及对应 onnx 已不存在的缓存。 */
    private fun cleanup(f: File, dir: File) =
        runCatching {
            val keep = cacheOf(f).name
            dir.listFiles()?.forEach {
                // Keeps a file only if its prefix before ".onnx." names an existing .onnx and it
                // either belongs to another model or is the current cache. For a.onnx,
                // a.onnx.1.2.vx.ort.tmp is deleted.
                if (it.name.substringBefore(".onnx.", "").isNotEmpty() &&
                    File(f.parentFile, it.name.substringBefore(".onnx.") + ".onnx").exists() &&
                    (!it.name.startsWith(f.name + ".") || it.name == keep)) return@forEach
                it.delete()
            }
        }

    /**
     * Returns 0 when the cache directory is missing.
     */
    fun size(modelDir: File) = File(modelDir, DIR).listFiles()?.sumOf { it.length() } ?: 0L
    fun clear(modelDir: File) = File(modelDir, DIR).deleteRecursively()
}
