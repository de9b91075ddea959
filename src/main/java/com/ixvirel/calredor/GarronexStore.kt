/*
 * Manages three model files and one local voiceprint file. A model counts as present only when a
 * file with its name is found and has the exact pinned size, and download fetches just the missing
 * ones. Download progress is weighted by byte size, and afterwards the pinned hashes are compared
 * with the SDK manifest, with any mismatch only logged. enroll requires the timbre model from that
 * set, so models must be downloaded before it is called. It records and learns a voiceprint, then
 * saves it as JSON through a temp file and a rename.
 */
package com.ixvirel.calredor

import ai.garronex.Models
import ai.garronex.Resampler
import ai.garronex.VoiceprintLearner

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import com.ixvirel.calredor.repo.ModelRepo

import java.io.File
import java.io.IOException

import kotlin.use
import kotlin.math.log10

/**
 * Garronex AI 模型的下载 / 核对 / 本机声纹存取。
 *
 * 三个 .alk 模型由用户按需从 hf-mirror / huggingface 下载。
 *
 * 声纹是设备本地文件：`<filesDir>/voiceprint/garronex-voiceprint.json`，先写 tmp 再改名。
 */
object GarronexStore {

    /**
     * size serves twice: modelFile uses it as the completeness check, and download uses it as the
     * progress weight.
     */
    class Spec(val key: String, val repo: String, val file: String,
               val size: Long, val sha256: String, val revision: String)

    // key / repo / 文件名 / 大小 / sha256 / revision。revision 是镜像上的提交钉
    // （resolve/<rev>/<file>）。
    val MODELS = listOf(
        Spec("focus", "garronex-focus-1", "garronex-focus-1.alk",
            2320032L, "25028c1f9faf765ccab4076716b5e8a8e756cd7662babd2bc078951982df5ce4",
            "69075e56ca39f9bc09bcf41c3f79288a2d753989"),
        Spec("cue", "garronex-cue-1-preview", "garronex-cue-1-preview.alk",
            1199892L, "19e8b6c66ee9ce23bba3b8011f03827c5ba4bb2fe8bec25fe07558a78950190a",
            "0e1f30380bdfb3201b5d4fd7d9e4197f71f11a60"),
        Spec("timbre", "garronex-timbre-1", "garronex-timbre-1.alk",
            970064L, "fc94dfff533f1a4fb2abea172c1f5ff7a92cc00c6331275ea1a26e38f877b0e8",
            "cb87ad720218e582f114d89b5a6936b9fd3f811a"))

    val FILES get() = MODELS.map { it.file }
    /**
     * Both getters are recomputed from MODELS on each access.
     */
    val TOTAL_BYTES get() = MODELS.sumOf { it.size }

    private const val SR = 48000
    private const val SR16 = 16000
    /**
     * 24000 samples at 16000 Hz is 1.5 s.
     */
    private const val WIN16 = 24000     // 1.5 s @16k：声纹学习窗

    /** 两个候选源：hf-mirror 与 huggingface。 */
    fun urls(s: Spec): List<String> = listOf(
        "https://hf-mirror.com/garronex-ai/${s.repo}/resolve/${s.revision}/${s.file}",
        "https://huggingface.co/garronex-ai/${s.repo}/resolve/${s.revision}/${s.file}")

    // ── 模型存取 ────────────────────────────────────────────────────────────

    /** 按 file 名找到且大小吻合才给。 */
    fun modelFile(ctx: Context, s: Spec): File? =
        ModelStore.locate(ctx, s.file)?.takeIf { it.length() == s.size }

    fun modelsReady(ctx: Context): Boolean = MODELS.all { modelFile(ctx, it) != null }

    /**
     * Progress is (bytes of models already handled + p × this model's size) / all bytes. For
     * example, with focus present and cue half done: (2320032 + 599946) / 4489988 ≈ 0.65.
     */
    fun download(ctx: Context, progress: (Float) -> Unit) {
        val total = TOTAL_BYTES.toFloat()
        var done = 0L
        for (s in MODELS) {
            if (modelFile(ctx, s) == null) {
                // The download always targets the internal dir, even when a wrong-size copy was
                // found elsewhere.
                val dest = java.io.File(ModelStore.internalDir(ctx), s.file)
                ModelRepo.downloadDirect(urls(s), dest, s.sha256, s.size) { p ->
                    progress((done + p * s.size) / total)
                }
            }
            // The size is added even for skipped models, so later progress starts at the correct
            // offset.
            done += s.size
        }
        // The returned Result is ignored, so manifest problems never fail a download.
        checkManifest()
        progress(1f)
    }

    /** SDK 清单对账：[Models.MANIFEST] 里的 sha256 与本类 pin 表逐条核对，不一致只进日志；
     *  核对自身的异常也只记日志，不传播。 */
    @Suppress("UNCHECKED_CAST")
    private fun checkManifest(): kotlin.Result<Unit> = runCatching {
        // A missing or wrongly typed "models" entry ends the check quietly, as a success.
        val ms = Models.MANIFEST["models"] as? Map<String, Any?> ?: return@runCatching
        for (s in MODELS) {
            val m = ms[s.key] as? Map<String, Any?>
            val sha = m?.get("sha256") as? String
            // Only a present, differing sha256 is logged; models absent from the manifest are
            // skipped.
            if (sha != null && sha != s.sha256) L.w("Garronex SDK 清单里 ${s.key} 的 sha256 与 GarronexStore 钉的不同：请按新版 models.json 更新")
        }
    }.onFailure { L.w("Garronex 清单核对跳过：${it.message}") }

    // ── 本机声纹 ────────────────────────────────────────────────────────────

    fun printFile(ctx: Context) = File(File(ctx.filesDir, "voiceprint"), "garronex-voiceprint.json")

    /**
     * Missing, unreadable and blank files all give null.
     */
    fun loadPrint(ctx: Context): String? = printFile(ctx)
        .takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }
        ?.takeIf { it.isNotBlank() }

    /**
     * An empty file gives null, the same as a missing one.
     */
    fun printTime(ctx: Context): Long? = printFile(ctx)
        .takeIf { it.isFile && it.length() > 0 }?.lastModified()

    fun deletePrint(ctx: Context) { printFile(ctx).delete() }

    private fun savePrint(ctx: Context, json: String) {
        val f = printFile(ctx)
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.writeText(json)
        f.delete()
        // If the rename fails, an IOException is thrown and the .tmp file is left on disk.
        if (!tmp.renameTo(f)) throw IOException(tr("改名失败：{0}", f.name))   // 先写 tmp 再改名替换
    }

    // ── 声纹注册 ────────────────────────────────────────────────────────────

    class Result(val accepted: Int, val rejected: Int, val seconds: Int)

    const val ENROLL_S = 8          // 声纹注册目标秒数
    /**
     * This cap is compared with 48 kHz input samples: 16 × 48000 = 768000.
     */
    const val ENROLL_MAX_S = 16     // 录音上限秒数

    /** 录音注册声纹：采 48 kHz PCM → 重采到 16 kHz → 每凑满 1.5 s 窗喂 [VoiceprintLearner]，
     *  学够或录满 [ENROLL_MAX_S] 秒即停，结果落盘。失败（有效语音过少/取消）不覆盖原声纹。
     *  阻塞调用，须在后台线程、麦克风已授权时调用。 */
    fun enroll(
        ctx: Context,
        cancel: () -> Boolean,
        tick: (seconds: Int, progress: Float, dbfs: Float) -> Unit,
    ): Result {
        // This fails before any recording if the timbre model is missing or has the wrong size.
        val timbreFile = MODELS.first { it.key == "timbre" }
            .let { modelFile(ctx, it) } ?: error(tr("声纹聚焦模型还没下载"))
        var accepted = 0
        var rejected = 0
        val t0 = System.nanoTime()
        // The use blocks close the resampler, learner and model even when cancelling or throwing.
        Models.load(listOf("timbre"),
                    files = mapOf("timbre" to timbreFile)).use { m ->
            VoiceprintLearner(m).use { learner ->
                Resampler(SR, SR16).use { rs ->
                    val rec = AudioRecord(MediaRecorder.AudioSource.MIC, SR,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        maxOf(AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
                                  AudioFormat.ENCODING_PCM_16BIT), SR * 2 / 5))
                    if (rec.state != AudioRecord.STATE_INITIALIZED) {
                        // The record is released here because the finally below is not yet in
                        // effect. The buffer requested above is at least 19200 bytes, which is 200
                        // ms of mono 16-bit audio.
                        rec.release(); error(tr("无法创建 AudioRecord（麦克风被占用？）"))
                    }
                    // Each read takes 4800 samples, which is 100 ms at 48 kHz.
                    val buf = ShortArray(SR / 10)
                    val fbuf = FloatArray(buf.size)
                    // take is bounded by the free space, so the buffer never overflows. For
                    // example, with fill 23000 and 1600 new samples, fill becomes 24600; one
                    // window is fed and the remaining 600 samples move to the front.
                    val win = FloatArray(WIN16 * 2)     // 两窗缓冲，满一窗即喂并左移余量
                    var fill = 0; var total = 0; var lastSec = -1
                    var lastProg = 0.0
                    try {
                        rec.startRecording()
                        while (total < ENROLL_MAX_S * SR) {
                            if (cancel()) error(tr("已取消"))
                            val n = rec.read(buf, 0, buf.size)
                            if (n < 0) error(tr("麦克风读取失败（{0}）", n))
                            var sum2 = 0.0
                            for (i in 0 until n) {
                                // This scales 16-bit samples to the range [-1, 1).
                                val s = buf[i] / 32768f; fbuf[i] = s
                                sum2 += s.toDouble() * s
                            }
                            // total counts input samples at 48 kHz, so both the cap and the
                            // reported seconds are in input time.
                            total += n
                            val out = rs.push(fbuf, n)
                            var off = 0
                            while (off < out.size) {     // 流式：1.5 s 窗即凑即喂
                                val take = minOf(out.size - off, win.size - fill)
                                System.arraycopy(out, off, win, fill, take)
                                fill += take
                                off += take
                                if (fill >= WIN16) {
                                    // The learner gets its own copy because win is reused.
                                    learner.offer(win.copyOf(WIN16)).also {
                                        accepted += it.accepted; rejected += it.rejected
                                        if (it.restarted) L.i("声纹聚焦注册：前几段不一致，重新开始累计")
                                        lastProg = it.progress
                                    }
                                    fill -= WIN16
                                    System.arraycopy(win, WIN16, win, 0, fill)
                                }
                            }
                            // tick fires once per new whole second, and only after a read that
                            // returned samples.
                            val sec = total / SR
                            if (n > 0 && sec != lastSec) {
                                lastSec = sec
                                // This is the block's mean square in dB. The 1e-12 floor turns
                                // silence into -120 rather than -infinity; a full-scale sine (mean
                                // square 0.5) gives about -3.
                                tick(sec, lastProg.toFloat(), (log10(sum2 / n + 1e-12) * 10).toFloat())
                            }
                            // Once ready, recording stops before the cap.
                            if (learner.ready) break
                        }
                    } finally {
                        // Errors from stop are swallowed so that release always runs.
                        rec.runCatching { stop() }; rec.release()
                    }
                    val vp = learner.voiceprint
                    L.i("声纹聚焦注册：接受 $accepted 窗、拒绝 $rejected 窗，录音 ${total / SR} 秒，用时 ${(System.nanoTime() - t0) / 1_000_000}ms，结果=${vp ?: "无"}")
                    // Cancellation and this check both throw before savePrint, so the existing
                    // voiceprint file stays untouched.
                    if (vp == null) error(tr("有效语音不足：请离麦克风近一些，用平常的音量连续说话后重试"))
                    savePrint(ctx, vp.toJson())
                    // seconds is truncated to whole seconds.
                    return Result(accepted, rejected, total / SR)
                }
            }
        }
    }
}
