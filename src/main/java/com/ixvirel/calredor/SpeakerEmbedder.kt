package com.ixvirel.calredor

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.Closeable
import java.io.File
import java.nio.FloatBuffer

/**
 * 3D-Speaker CAMPPlus speaker-verification embedder (ONNX). Input: 80-dim
 * Kaldi fbank [1, frames, 80] (see [SpeakerFbank], which already applies the
 * per-utterance mean subtraction host-side); output: a 192-dim speaker
 * embedding row.
 */
class SpeakerEmbedder(file: File, threads: Int = 1) : Closeable {
    private val env = OrtEnvironment.getEnvironment()
    private val sess: OrtSession =
        OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // Intra-op threads are held to 1 or 2 whatever the caller passes; 0 or negative
            // becomes 1.
            setIntraOpNumThreads(threads.coerceIn(1, 2))
            setInterOpNumThreads(1)
        }.use { opts -> env.createSession(file.absolutePath, opts) }
    /**
     * The model is fed through its first declared input only.
     */
    private val inName = sess.inputNames.first()

    /** 192-dim embedding of a mono 16 kHz float window, null if too short. */
    fun embed(x16: FloatArray): FloatArray? {
        val nFrames = SpeakerFbank.frames(x16.size)
        // MIN_FRAMES of 30 needs at least 400 + 29 * 160 = 5040 samples, about 315 ms at 16 kHz.
        if (nFrames < MIN_FRAMES) return null
        val feats = SpeakerFbank.compute(x16)
        OnnxTensor.createTensor(env, FloatBuffer.wrap(feats),
            longArrayOf(1, nFrames.toLong(), SpeakerFbank.MELS.toLong())).use { t ->
            sess.run(mapOf(inName to t)).use { r ->
                val emb = (r.get(0).value as Array<FloatArray>)[0]
                // Copied so the returned row stays usable after the result is closed.
                return emb.copyOf()
            }
        }
    }

    /**
     * Only the session is closed. A failure while closing is swallowed.
     */
    override fun close() { runCatching { sess.close() } }

    companion object {
        const val MODEL = "3dspeaker_speech_campplus_sv_zh-cn_16k-common.onnx"
        const val DIM = 192
        // roughly 300 ms of features
        const val MIN_FRAMES = 30
        /**
         * Expected byte length of the MODEL file.
         */
        const val SIZE = 28_281_139L
        const val SHA256 = "e6af4d4c444f3dab01d991bb9b7d5af98eb979e329f6c8880a19d5553561ed25"
        val URLS = listOf(
            "https://hf-mirror.com/csukuangfj/speaker-embedding-models/resolve/main/$MODEL",
            "https://github.com/k2-fsa/sherpa-onnx/releases/download/speaker-recongition-models/$MODEL",
            "https://huggingface.co/csukuangfj/speaker-embedding-models/resolve/main/$MODEL",
        )
    }
}
