/*
 * Returns a derived feat9 model file for a HuBERT source of the expected size and digest, or null.
 * Checks run from cheapest to costliest: the in-memory verified id, then failure records in memory
 * and on disk, then the ok marker on disk, and only then hashing and generation. Shared state is
 * guarded by the object lock.
 */
package com.ixvirel.calredor

import java.io.File
import java.util.concurrent.CancellationException
import calredor.core.VocoderSplit

/**
 * Derives the feat9 HuBERT v1 model from the full HuBERT source model.
 *
 * The derived model is cached in `.ortcache` next to the source and checked
 * against a fixed SHA-256. A source that fails once is not split again.
 */
object RvcHubertV1 {
    // 源 hubert 底模的大小与 digest，不符就不切。
    private const val SOURCE_SIZE = 123_262_434L
    private const val SOURCE_SHA = "a2e68d92b6f172c5bbffcae0c957c21e2edfd638f91bd1833ecdd6c176f65cd0"
    // 切出来的 feat9 模型的大小与 digest。
    private const val HEAD_SIZE = 101_674_419L
    private const val HEAD_SHA = "8b7b62da634853c0ece834336509aa549070ddec1f9c1a53bceb7008f47cf53c"

    // 以 src:size:mtime 标识源文件；失败过的源不会被反复切割。
    private var verified = ""
    /**
     * Source ids that failed in this process; checked before any hashing, so a failed source costs
     * no further I/O.
     */
    private val failed = HashSet<String>()

    @Synchronized
    fun model(source: File): File? {
        if (source.length() != SOURCE_SIZE) return null
        val cache = File(source.absoluteFile.parentFile, ".ortcache")
        val out = File(cache, "hubert-feat9-v1.onnx")
        val ok = File(cache, "hubert-feat9-v1.ok")
        val failure = File(cache, "hubert-feat9-v1.failed")
        // The id changes when the source is replaced or touched, so stale ok or failure markers
        // stop matching.
        val id = "${source.absolutePath}:${source.length()}:${source.lastModified()}"
        // Also ties in the output's mtime and length, so a rewritten or truncated output no longer
        // matches verified or the ok marker.
        fun outId(): String = "$id:${out.lastModified()}:${out.length()}"
        if (verified == outId()) return out
        if (id in failed) return null
        // A failure marker with the same id, left by an earlier run, is copied into memory and
        // blocks further attempts.
        runCatching { failure.readText() }.getOrNull()?.let {
            if (it == id) { failed.add(id); return null }
        }
        // A cached output of the right size with a matching ok marker is accepted without hashing.
        if (out.length() == HEAD_SIZE) {
            runCatching { ok.readText() }.getOrNull()?.let {
                if (it == outId()) { verified = outId(); return out }
            }
        }

        // A digest mismatch is recorded only in memory; no failure marker is written.
        if (QnnPack.sha256(source) != SOURCE_SHA) { failed.add(id); return null }
        fun generate(): Boolean {
            // An existing output with the right digest is reused, for example after the ok marker
            // was lost.
            if (out.length() == HEAD_SIZE && QnnPack.sha256(out) == HEAD_SHA) return true
            // 生成前先看分区剩余空间够不够两份派生模型
            cache.mkdirs()
            // A negative value skips this check. A shortage is recorded only in memory, so a later
            // process tries again.
            cache.usableSpace.takeIf { it >= 0 && it < HEAD_SIZE * 2 }?.let {
                L.w(
                    "RVC_HUBERT 派生模型空间不足（剩 ${cache.usableSpace shr 20} MB），本次用完整 HuBERT",
                )
                failed.add(id)
                return false
            }
            return try {
                writeAtomic(out) { tmp ->
                    VocoderSplit.writeHubertV1(VocoderSplit.map(source), tmp)
                    check(QnnPack.sha256(tmp) == HEAD_SHA) { "HuBERT v1 派生模型校验失败" }
                }
                true
            } catch (error: Throwable) {
                // Interruption, cancellation and errors other than OutOfMemoryError propagate.
                if (error is InterruptedException || error is CancellationException ||
                    (error !is Exception && error !is OutOfMemoryError)
                ) throw error
                // OOM 也按生成失败处理，中断与取消照常抛出。
                failed.add(id)
                // If this write fails, only the in-memory set blocks retries.
                runCatching { writeAtomic(failure) { it.writeText(id) } }
                L.w("RVC_HUBERT 派生模型生成失败，之后用完整 HuBERT，不再重复生成：${error.message}")
                false
            }
        }
        if (!generate()) return null
        verified = outId()
        runCatching { writeAtomic(ok) { it.writeText(verified) } }
        failure.delete()
        return out
    }
}
