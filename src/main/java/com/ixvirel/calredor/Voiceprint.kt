/*
 * Builds and stores the speaker-verification reference embedding and reads the related settings.
 * The model counts as ready only when the located file has the exact expected size. record blocks
 * for ENROLL_S seconds of 48 kHz mono mic audio. enroll turns that audio into per-window
 * embeddings, needs at least MIN_WINDOWS of them, averages them and saves the result. saveComputed
 * stores an embedding that was computed elsewhere. Both paths write through save into one
 * versioned binary file, and load accepts versions 1 and 2.
 */
package com.ixvirel.calredor

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import com.ixvirel.calredor.repo.ModelRepo

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

import kotlin.math.log10

/**
 * 声纹（说话人确认）：CAM++ 模型、参考 embedding 的采集与持久化。
 */
object Voiceprint {
    /** 已就位且大小对得上的模型文件；否则 null。 */
    fun modelFile(ctx: Context): File? =
        ModelStore.locate(ctx, "3dspeaker_speech_campplus_sv_zh-cn_16k-common.onnx")
            ?.takeIf { it.length() == SpeakerEmbedder.SIZE }

    /**
     * Readiness comes only from modelFile's size check, so a partial or wrong-sized file counts as
     * not ready.
     */
    fun modelReady(ctx: Context): Boolean = modelFile(ctx) != null

    fun download(ctx: Context, progress: (Float) -> Unit) {
        // The downloader gets the expected hex digest and byte size along with the destination in
        // internal storage.
        val dest = File(ModelStore.internalDir(ctx), "3dspeaker_speech_campplus_sv_zh-cn_16k-common.onnx")
        ModelRepo.downloadDirect(
            SpeakerEmbedder.URLS, dest,
            "e6af4d4c444f3dab01d991bb9b7d5af98eb979e329f6c8880a19d5553561ed25", SpeakerEmbedder.SIZE, progress
        )
    }

    /** 参考 embedding 来源，随 voiceprint.bin 持久化。
     *  0=应用内录音录入（[enroll]）；1=变声中实时链路算出（[saveComputed]）。 */
    const val SRC_APP = 0
    const val SRC_LIVE = 1

    /** @param emb 参考 embedding；@param time 入库时刻；@param consistency 录入自洽度
     *  （各窗与均值的平均相似度）；@param windows 有效窗数；@param source 来源 SRC_* */
    class Data(
        val emb: FloatArray,
        val time: Long,
        val consistency: Float,
        val windows: Int,
        val source: Int = SRC_APP,
    )

    /**
     * Fixed location under filesDir; save creates the voiceprint directory if it is missing.
     */
    fun file(ctx: Context): File = File(File(ctx.filesDir, "voiceprint"), "voiceprint.bin")

    /** 魔数 | 版本 | dim | emb[] | time | consistency | windows | source（版本 2，v1 无 source 读取时按 SRC_APP） */
    private const val MAGIC = 0x4D4D5650 // "MMVP"

    /**
     * Returns null when the file is missing or the magic, version or dim does not match; a read
     * error such as a truncated file is logged and also gives null.
     */
    fun load(ctx: Context): Data? {
        val f = file(ctx)
        if (!f.isFile) return null
        return runCatching {
            DataInputStream(f.inputStream().buffered()).use { d ->
                if (d.readInt() != MAGIC) return@use null
                val v = d.readInt()
                if (v != 1 && v != 2) return@use null
                val dim = d.readInt()
                if (dim != SpeakerEmbedder.DIM) return@use null // 维度不符，旧声纹不可比
                val emb = FloatArray(dim) { d.readFloat() }
                val time = d.readLong()
                val consistency = d.readFloat()
                val windows = d.readInt()
                // Version 1 files end after windows, so source is read only for version 2 and
                // later.
                Data(emb, time, consistency, windows, if (v >= 2) d.readInt() else SRC_APP)
            }
        }.onFailure { L.w("声纹读取失败：${it.message}") }.getOrNull()
    }

    private fun save(ctx: Context, d: Data) {
        val f = file(ctx).also { it.parentFile?.mkdirs() }
        // The new data is fully written and closed in the .tmp file before the real file is
        // touched.
        val tmp = File(f.path + ".tmp")
        DataOutputStream(tmp.outputStream().buffered()).use {
            it.writeInt(MAGIC)
            it.writeInt(2) // 版本 2：尾部多 source
            it.writeInt(d.emb.size)
            d.emb.forEach { v -> it.writeFloat(v) }
            it.writeLong(d.time)
            it.writeFloat(d.consistency)
            it.writeInt(d.windows)
            it.writeInt(d.source)
        }
        f.delete() // 先删旧文件再把临时文件改名过去
        // A failed rename throws IOException, and the .tmp file stays behind.
        if (!tmp.renameTo(f)) throw IOException(tr("改名失败：{0}", f.name))
    }

    fun delete(ctx: Context) { file(ctx).delete() }

    /** 声纹模式（0 关、1 声纹门限、2 声纹聚焦）与门限的放行阈值：实时变声与传音共用 */
    fun mode(ctx: Context): Int = Prefs.main(ctx).getInt("vp_mode", 0)
    fun thr(ctx: Context): Float = Prefs.main(ctx).getFloat("vp_thr", SpeakerGate.DEFAULT_THR)

    // ---- 采集：固定时长内采，UI 用进度回调驱动进度条 ----
    private const val SR = 48000
    /**
     * With SR 48000 this gives a 480,000-sample recording buffer.
     */
    const val ENROLL_S = 10
    /** 录入时有效窗的电平下限（dBFS）。 */
    const val ENROLL_FLOOR_DB = -55f
    /** 录入至少需要的有效窗数 */
    const val MIN_WINDOWS = 4

    /** 阻塞录音，每跨过 1 s 回调一次 (已录秒数, 最近读到那一块的平均电平 dBFS)；cancel 返回 true 时抛 IllegalStateException。 */
    fun record(cancel: () -> Boolean, tick: (Int, Float) -> Unit): FloatArray {
        val minBuf = AudioRecord.getMinBufferSize(
            SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, SR,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 19200))
        // The recorder is released before the error so a half-created instance does not keep hold
        // of the microphone.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            error(tr("无法创建 AudioRecord（麦克风被占用？）"))
        }
        val out = FloatArray(SR * ENROLL_S)
        try {
            // 4,800 samples, which is 0.1 s per read at 48 kHz.
            val buf = ShortArray(SR / 10)
            rec.startRecording()
            var got = 0
            var lastSec = -1
            while (got < out.size) {
                if (cancel()) error(tr("已取消"))
                // The read length is capped by the remaining space, so the final read never writes
                // past out.
                val n = rec.read(buf, 0, minOf(buf.size, out.size - got))
                // Negative values are error codes; a read of 0 simply loops again and checks
                // cancel.
                if (n < 0) error(tr("麦克风读取失败（{0}）", n))
                var sum = 0.0
                for (i in 0 until n) {
                    // Dividing by 32768 maps 16-bit samples into [-1, 1).
                    val v = buf[i] / 32768f
                    out[got + i] = v
                    val dv = v.toDouble()
                    sum += dv * dv
                }
                got += n
                // Whole seconds recorded so far; for example, got = 52,800 gives sec = 1. Because
                // lastSec starts at -1, the first block produces a tick with 0 s.
                val sec = got / SR
                if (n > 0 && sec != lastSec) {
                    // Mean power in dBFS; the 1e-12 floor stops an all-zero block from reaching
                    // log10(0) and turns it into -120 dB.
                    tick(sec, (10 * log10(sum / n + 1e-12)).toFloat())
                    lastSec = sec
                }
            }
        } finally {
            // stop is wrapped in runCatching so that an exception there cannot skip release.
            runCatching { rec.stop() }
            rec.release()
        }
        return out
    }

    /** 录完切窗、算 embedding 并保存（阻塞）。失败抛 IllegalStateException。 */
    fun enroll(ctx: Context, x48: FloatArray): Data {
        val modelFile = modelFile(ctx) ?: error(tr("声纹模型还没下载"))
        val t0 = System.nanoTime()
        // use closes the embedder after the windows are computed, even if that step throws.
        val embs = SpeakerEmbedder(modelFile, 2).use { e ->
            SpeakerGate.enrollEmbeddings(e, x48, ENROLL_FLOOR_DB)
        }
        L.i("声纹录入：有效窗 ${embs.size} 个，用时 ${(System.nanoTime() - t0) / 1_000_000}ms")
        // This check comes before averaging, so a clip with fewer than 4 valid windows never
        // overwrites a saved voiceprint.
        if (embs.size < MIN_WINDOWS) {
            error(tr("有效语音太少：请离麦克风近一些，用平常的音量连续说话后重录"))
        }
        val (ref, consist) = SpeakerGate.meanRef(embs)
        L.i("声纹录入：自洽度 ${"%.2f".format(consist)}（各窗与均值的平均相似度）")
        // source defaults to SRC_APP, which marks this as an in-app enrollment.
        val d = Data(ref, System.currentTimeMillis(), consist, embs.size)
        save(ctx, d)
        return d
    }

    /** 保存变声中实时链路算出的声纹（归一后存，来源 [SRC_LIVE]）。维度不对抛 IllegalStateException。 */
    fun saveComputed(ctx: Context, emb: FloatArray, consistency: Float, windows: Int): Data {
        if (emb.size != SpeakerEmbedder.DIM) error(tr("声纹维度不对，请重新录入"))
        // The embedding is normalized before it is stored, while the enroll path saves meanRef's
        // output unchanged.
        val d = Data(SpeakerFbank.normalize(emb), System.currentTimeMillis(), consistency, windows, SRC_LIVE)
        save(ctx, d)
        L.i("声纹录入（变声中，实时链路）：有效窗 $windows 个 自洽度 ${"%.2f".format(consistency)}")
        return d
    }
}
