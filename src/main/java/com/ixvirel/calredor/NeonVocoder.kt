/*
 * Splits a voice model's vocoder so that its tail runs in a native library instead of ONNX
 * Runtime, and caches the result beside the model. prepare checks the cached JSON verdict first;
 * otherwise it splits the graph, writes the front half and the native blob, and compares the full
 * graph against the native tail on synthetic input. Only a passing SNR leaves files behind. open
 * then wraps a native handle in Dec, whose run and close lock the same instance, so a handle is
 * never freed in the middle of a run. Any failure returns null or throws, so callers fall back to
 * the full ORT graph.
 */
package com.ixvirel.calredor

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import calredor.core.VocoderSplit
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.Random
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin

/**
 * 原生声码器：把声码器的尾段从 ORT 图里拆出来，交给原生库运行。
 *
 * 流水线：VocoderSplit 切出 z/har/cond → 精度自检（ORT 整图 vs 原生尾段），
 * 通过才留下工件 → 推理时前半段由 ORT 出 z，再喂给原生库。
 * 任何一步失败都回退 ORT。
 */
object NeonVocoder {

    /** 缓存目录名，建在模型文件所在目录下。 */
    private const val DIR = ".voccache"

    /** 自检 SNR 及格线（dB）。 */
    private const val CHECK_SNR_DB = 3.0

    /**
     * null until the first probe; afterwards it is fixed at true or false for the life of the
     * process.
     */
    @Volatile private var lib: Boolean? = null
    @Volatile var loadError: String? = null
        private set

    /** 库是否加载成功（只探测一次，结果不变）。 */
    fun available(): Boolean {
        // Lock-free fast path; the second read inside the lock stops two threads from both calling
        // loadLibrary.
        lib?.let { return it }
        synchronized(this) {
            lib?.let { return it }
            val r = runCatching { System.loadLibrary("calredor_vocoder"); true }
            // Keeps the exception text so open can report why the library is unusable.
            if (r.isFailure) loadError = r.exceptionOrNull().toString()
            r.onFailure { L.w("原生声码器库加载失败：$it") }
            val ok = r.getOrDefault(false)
            lib = ok
            return ok
        }
    }

    /** 这台机器是否支持 FP16（库不可用时为 false）。 */
    fun fp16Supported(): Boolean = available() && runCatching { nFp16Supported() }.getOrDefault(false)

    /** 缓存文件名前缀：模型名 + 大小 + 修改时间，模型一变键就变。 */
    private fun stem(model: File): String =
        "${model.nameWithoutExtension}__${model.length()}_${model.lastModified()}_f1"

    // ---- 缓存看护：孤儿清理 / 单模型整删 / 总量 / 整清 ----

    /** 清"孤儿"和"前缀不配"的工件：所属模型文件已不在父目录里的一律删；
     *  本模型名下不是当前前缀的旧工件也删。 */
    private fun cleanupStale(model: File, dir: File): Result<Unit?> = runCatching {
        // Example: model a.onnx of 1000 bytes with lastModified 5 gives stem a__1000_5_f1, so
        // cache files are named like a__1000_5_f1.mmvoc.
        val stable = stem(model)
        dir.listFiles()?.forEach { f ->
            val ownerStem = f.name.substringBefore("__", "")
            // The owner is any file in the model directory whose name without extension equals the
            // text before the first "__". A cache file with no "__" gets an empty owner and is
            // deleted.
            val ownerExists = ownerStem.isNotEmpty() && dir.parentFile?.listFiles()?.any {
                it.isFile && it.nameWithoutExtension == ownerStem
            } ?: false
            // Example: with stem a__1000_5_f1, a__999_5_f1.mmvoc is deleted as stale, while
            // a__1000_5_f1.json is kept.
            val prefixMismatch = f.name.startsWith(model.nameWithoutExtension + "__") &&
                !f.name.startsWith("$stable.")
            if (f.isFile && (!ownerExists || prefixMismatch)) f.delete()
        }
    }

    /** 删这一个模型的全部缓存；下次 [prepare] 会重建。 */
    fun dropCache(model: File) {
        // If the cache directory is missing, listFiles returns null and nothing happens.
        File(model.parentFile, DIR).listFiles()
            ?.filter { it.name.startsWith(model.nameWithoutExtension + "__") }
            ?.forEach { it.deleteRecursively() }
    }

    /** 全部原生优化缓存的总字节（没有缓存时为 0）。 */
    fun size(modelDir: File): Long = File(modelDir, DIR).walkTopDown()
        .filter { it.isFile }.sumOf { it.length() }

    /** 清空全部原生优化缓存。 */
    fun clear(modelDir: File): Boolean = File(modelDir, DIR).deleteRecursively()

    /** 一次拆分 + 校验的结果（缓存命中或重建后统一交给调用方）。 */
    class Split(
        val pre: File,   // 前半段 ONNX（给 ORT 出 z）
        val blob: File,  // mmvoc（给原生库）
        val z: String, val har: String, val cond: String?,
        val summary: String,
        val meta: File,  // 说明文件（JSON），记着校验结论
    )

    /** 取一个模型的 (.pre.onnx, .mmvoc)：有缓存且之前判定可用就直接用，
     *  之前判定不可用就不再试；否则重新拆分并自检。
     *  null = 本次用 ORT 整图。 */
    fun prepare(env: OrtEnvironment, model: File, threads: Int): Split? {
        // All three paths derive from the stem, so a changed model size or timestamp makes the old
        // files invisible here and leaves them for cleanupStale.
        val dir = File(model.parentFile, DIR)
        val stable = stem(model)
        val pre = File(dir, "$stable.pre.onnx")
        val blob = File(dir, "$stable.mmvoc")
        val meta = File(dir, "$stable.json")
        // An unreadable meta file is ignored and the model is split again.
        if (meta.isFile) {
            val j = runCatching { JSONObject(meta.readText()) }.getOrNull()
            if (j != null) {
                // A recorded failure is permanent for this stem; only dropCache, clear or a change
                // to the model file allows another attempt.
                if (!j.optBoolean("ok", false)) {
                    L.w("声码器 ${model.name}：之前判定不可用（${j.optString("why")}），用 ORT 整图")
                    return null
                }
                // A passing verdict with a missing pre or blob file falls through to a full
                // rebuild. An empty cond string read back from the meta file becomes null again.
                if (pre.isFile && blob.isFile) return Split(
                    pre, blob, j.getString("z"), j.getString("har"),
                    j.optString("cond").takeIf { it.isNotEmpty() }, j.optString("summary"), meta,
                )
            }
        }
        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory and canWrite afterwards.
        if (!runCatching { dir.mkdirs(); dir.isDirectory && dir.canWrite() }.getOrDefault(false)) {
            L.w("声码器：${dir} 不可写"); return null
        }

        // The Result is ignored; a failed cleanup does not stop the rebuild.
        cleanupStale(model, dir)

        // 1. 拆分 + 打 blob
        val t0 = System.nanoTime()
        // Only Unsupported writes a negative verdict. Other errors write no meta file, so the next
        // prepare retries.
        val plan = try { VocoderSplit.plan(VocoderSplit.map(model)) }
            catch (e: VocoderSplit.Unsupported) {
                L.w("声码器 ${model.name} 不支持原生拆分：${e.message}")
                writeMeta(meta, false, e.message.orEmpty(), null); return null  // 结构性不支持，记下结论
            }
            catch (t: Throwable) { L.e("声码器 ${model.name} 拆分失败", t); return null }
        // If either write fails, both files are removed so no half-written pair can later pass the
        // cache check.
        try { blob.writeBytes(plan.blob); VocoderSplit.write(plan, pre, true) }
        catch (t: Throwable) { L.e("声码器 ${model.name} 写入失败", t); pre.delete(); blob.delete(); return null }
        val splitMs = (System.nanoTime() - t0) / 1_000_000
        L.i("声码器拆分 ${model.name} 用时 ${splitMs}ms：${plan.summary}")

        // 2. 精度自检：临时整图 ORT vs 原生尾段，只落结论
        val check = File(dir, "$stable.check.onnx")
        // The check graph is a separate file, written with the flag set to false, and the finally
        // block deletes it whatever the outcome.
        val weak: Double? = try {
            VocoderSplit.write(plan, check, false)
            selfCheck(env, check, blob, plan.z, plan.har, plan.cond, threads)
        } catch (e: Throwable) { L.e("声码器校验出错（下次加载再试）", e); null }
        finally { check.delete() }
        // .check.onnx 只给自检用，出结论就删
        if (weak == null || weak.isNaN()) { pre.delete(); blob.delete(); return null }
        // 3 dB means the error energy must stay below about half the signal energy; err = sig/2
        // gives 10·log10(2) ≈ 3.01 dB, which just passes.
        val verified = weak >= CHECK_SNR_DB
        val snrStr = "%.1f".format(weak)
        L.i("声码器校验 ${model.name}：校验 SNR ${snrStr} dB（阈值 $CHECK_SNR_DB）" +
            " → ${if (verified) "通过" else "不通过，回退 ORT"}")
        writeMeta(meta, verified, "校验 SNR ${snrStr} dB（阈值 $CHECK_SNR_DB）", plan)
        if (!verified) { pre.delete(); blob.delete(); return null }
        return Split(pre, blob, plan.z, plan.har, plan.cond, plan.summary, meta)
    }

    /** 写说明文件；plan == null 时只记结论（拆不开那条）。 */
    private fun writeMeta(meta: File, ok: Boolean, why: String, plan: VocoderSplit.Plan?): Result<Unit> =
        runCatching {
            // fmt marks the layout of this file. cond is stored as "" when absent, which prepare
            // turns back into null.
            val j = JSONObject().put("ok", ok).put("why", why).put("fmt", 1)
            if (plan != null) j.put("z", plan.z).put("har", plan.har)
                .put("cond", plan.cond ?: "").put("summary", plan.summary)
            meta.writeText(j.toString())
        }

    /** 自检用的测试输入：随机 phone + 合成音高（含停歇段）。 */
    fun testInput(t: Int, emb: Int, seed: Int): Triple<FloatArray, LongArray, FloatArray> {
        // A fixed seed makes both the phone noise and the pitch curve reproducible.
        val r = Random(seed.toLong())
        val phone = FloatArray(t * emb) { r.nextGaussian().toFloat() }
        // Frames fall into blocks of 17, and every fourth block is silent (0 Hz). For seed 0 that
        // is frames 0–16, then 68–84, and so on.
        val pitchf = FloatArray(t) { i ->
            if ((i / 17 + seed) % 4 == 0) 0f else (180.0 + 60 * sin(i / 9.0 + seed)).toFloat()
        }
        val melMax = 1127 * ln(1 + 1100.0 / 700)
        val melMin = 1127 * ln(1 + 50.0 / 700)
        // Hz is mapped to mel, then scaled into 1..255. Example: 180 Hz gives mel ≈ 257.9;
        // (257.9−77.7)·254/986.7 + 1 ≈ 47.4, which becomes 47. Silent frames become 1.
        val pitch = LongArray(t) { i ->
            val mel = 1127 * ln(1 + pitchf[i] / 700.0)
            if (pitchf[i] <= 0f) 1L
            else (((mel - melMin) * 254 / (melMax - melMin)) + 1).coerceIn(1.0, 255.0).toLong()
        }
        return Triple(phone, pitch, pitchf)
    }

    /** ORT 整图 vs 原生尾段，两组测试输入合计的信噪比（dB）。 */
    private fun selfCheck(env: OrtEnvironment, check: File, blob: File,
                          zN: String, harN: String, condN: String?, threads: Int): Double {
        val options = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(threads); setInterOpNumThreads(1)
        }
        return options.use { env.createSession(check.absolutePath, options).use { session ->
            val emb = (session.inputInfo["phone"]?.info as? TensorInfo)?.shape
                ?.getOrNull(2)?.toInt()?.takeIf { it > 0 } ?: 768
            // The check graph also exposes z, har and cond as outputs, so the audio is the first
            // remaining output name.
            val outName = session.outputNames.first { it != zN && it != harN && it != condN }
            var sig = 0.0; var err = 0.0
            open(blob, threads, fp16 = true).use { dec ->
                for (seed in 0 until 2) {
                    val (ph, pc, pf) = testInput(100, emb, seed)
                    val orig = runFull(env, session, ph, pc, pf, 100)
                    val ortAudio = orig[outName]!!.first
                    val a = orig[zN]!!
                    // The third dimension of z's shape is passed as the frame count.
                    val audio = dec.run(a.first, a.second[2].toInt(),
                        orig[harN]!!.first, condN?.let { orig[it]!!.first })
                    // Only the overlapping length is compared if the two outputs differ in size.
                    for (i in 0 until minOf(ortAudio.size, audio.size)) {
                        val d = (ortAudio[i] - audio[i]).toDouble()
                        err += d * d; sig += ortAudio[i].toDouble() * ortAudio[i]
                    }
                }
            }
            // The 1e-30 floor avoids dividing by zero when the outputs match exactly.
            10 * log10(sig / maxOf(err, 1e-30))
        } }
    }

    /** 跑一遍整图，取回全部输出（数据 + 形状）。 */
    private fun runFull(env: OrtEnvironment, s: OrtSession,
                        ph: FloatArray, pc: LongArray, pf: FloatArray, T: Int)
        : Map<String, Pair<FloatArray, LongArray>> =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(ph), longArrayOf(1, T.toLong(), (ph.size / T).toLong())).use { a ->
            OnnxTensor.createTensor(env, LongBuffer.wrap(pc), longArrayOf(1, T.toLong())).use { e ->
                OnnxTensor.createTensor(env, FloatBuffer.wrap(pf), longArrayOf(1, T.toLong())).use { d ->
                    val inputs = mapOf("phone" to a, "pitch" to e, "pitchf" to d)
                    // The input map goes through LiveRvc.withPh0 with 0.0f before the run.
                    s.run(LiveRvc.withPh0(env, s, inputs, 0.0f)).use { out ->
                        HashMap<String, Pair<FloatArray, LongArray>>().also { m ->
                            for ((name, v) in out) {
                                val t = v as OnnxTensor
                                val buf = t.floatBuffer
                                // Data is copied out before the result set is closed by use,
                                // because the buffer belongs to the closed tensor.
                                val arr = FloatArray(buf.remaining()); buf.get(arr)
                                m[name] = arr to (t.info as TensorInfo).shape
                            }
                        }
                    }
                }
            }
        }


    // ---- 原生会话 ----

    fun open(blob: File, threads: Int, fp16: Boolean, fused: Boolean = false): Dec {
        // Throws IllegalStateException with the stored load error rather than calling into a
        // missing library.
        check(available()) { "原生声码器库不可用：$loadError" }
        val h = nCreate(blob.absolutePath, threads, fp16)
        // A zero handle means creation failed; the native side's last error text is reported.
        check(h != 0L) { "原生声码器创建失败：${nLastError()}" }
        return Dec(h, fused)
    }

    /**
     * The handle is the only native state, and it is zeroed on close; every access checks it under
     * the instance lock.
     */
    class Dec internal constructor(private var h: Long, fused: Boolean) : Closeable {
        private val layout = RvcVocoderLayout(fused)
        /**
         * The native handle is queried once at construction, with selectors 0–4 for these fields.
         */
        val inChannels: Int = nInfo(h, 0)
        val upp: Int = nInfo(h, 1)
        val perFrame: Int = nInfo(h, 2)
        val fp16: Boolean = nInfo(h, 3) == 1
        /** 前半段输出通道数。 */
        val preChannels: Int = nInfo(h, 4)
        val desc: String = nDescribe(h)

        /**
         * Reports fused only while no separate-layout trial is in progress.
         */
        val fusedLayout: Boolean
            get() = layout.fused && !layout.separateTrial
        internal val canTrySeparate: Boolean
            get() = layout.canCompare
        internal var separateTrial: Boolean
            get() = layout.separateTrial
            set(value) { layout.separateTrial = value }

        /** z + har (+ cond) → t·perFrame 个采样。 */
        fun run(z: FloatArray, t: Int, har: FloatArray, cond: FloatArray?): FloatArray {
            // Locks the same monitor as close, so the handle cannot be freed during nRun.
            synchronized(this) {
                check(h != 0L) { "声码器已释放" }
                return layout.run({ separate ->
                    val out = FloatArray(t * perFrame)
                    val n = nRun(h, z, t, har, cond, out, separate)
                    check(n == out.size) { "原生声码器运行失败：${nLastError()} (samples=$n/${out.size})" }
                    out
                }, {
                    L.i("RVC_NEON_LAYOUT $it frames=$t")
                })
            }
        }

        @Synchronized
        override fun close() {
            // Zeroing the handle makes a second close a no-op and makes a later run fail its
            // check.
            if (h != 0L) { nFree(h); h = 0L }
        }
    }

    /**
     * Native entry points bound by the loaded calredor_vocoder library. Every handle-taking call
     * expects a nonzero handle from nCreate that nFree has not yet released.
     */
    @JvmStatic private external fun nCreate(path: String, threads: Int, fp16: Boolean): Long
    @JvmStatic private external fun nRun(h: Long, z: FloatArray, t: Int, har: FloatArray,
                                         cond: FloatArray?, out: FloatArray, fused: Boolean): Int
    @JvmStatic private external fun nInfo(h: Long, what: Int): Int
    @JvmStatic private external fun nDescribe(h: Long): String
    @JvmStatic private external fun nFp16Supported(): Boolean
    @JvmStatic private external fun nFree(h: Long)
    @JvmStatic private external fun nLastError(): String
}
