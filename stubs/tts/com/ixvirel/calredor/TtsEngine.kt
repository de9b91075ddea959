/*
 * Stand-in for the app's on-device neural text-to-speech engine, whose model files (tts.onnx, tokens.txt and the
 * emotions' reference features ref/<emotion>.refbin under TtsAssetStore.dir) can't be had here. It hands on to
 * Debian's espeak-ng (Mandarin voice "cmn"): the text, read sentence by sentence with progress, becomes speech whose
 * pitch, pitch range and rate follow the emotion's reference features (three little-endian floats, percent of
 * espeak-ng's own, as stubs/model-repo/make.py writes them), scaled by the speed and by the sampling temperature
 * (lower is flatter, higher varies more). Top-K, Top-P and the repetition penalty steer the neural model's token
 * sampling, which espeak-ng has no counterpart for: they are taken and not used. Like the engine, it reads Chinese
 * only: letters and digits are dropped.
 */
package com.ixvirel.calredor

import calredor.core.Wav

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

object TtsEngine {
    /** 按句末标点切句，一句报一次进度 */
    private val SENTENCE_END = Regex("(?<=[。！？；!?;\\n])")
    /** 只留汉字和标点：英文、数字丢掉 */
    private val NOT_READ = Regex("[^\\p{IsHan}，。！？；、：,.!?;:\\n]")

    /** [text] 用 [emotion] 的参考特征读出来；[progress] 收 (0..1, 阶段) */
    @Suppress("UNUSED_PARAMETER")
    fun synthesize(dir: File, text: String, emotion: String, speed: Float, temperature: Float, topK: Int, topP: Float,
                   repetition: Float, progress: (Float, String) -> Unit): Wav.Audio {
        val ref = File(dir, TtsAssetStore.refPath(emotion)).readBytes()
        require(ref.size == 12) { tr("参考特征损坏：{0}", emotion) }
        val (pitch, range, rate) = ByteBuffer.wrap(ref).order(ByteOrder.LITTLE_ENDIAN).let { b -> List(3) { b.float } }
        val sentences = NOT_READ.replace(text, "").split(SENTENCE_END).filter { s -> s.any { it.isLetter() } }
        require(sentences.isNotEmpty()) { tr("没有可读的中文") }
        val parts = sentences.mapIndexed { i, s ->
            progress(i.toFloat() / sentences.size, tr("合成第 {0}/{1} 句", i + 1, sentences.size))
            val ssml = "<speak><prosody pitch=\"${pitch.roundToInt()}%\" range=\"${(range * temperature).roundToInt()}%\" " +
                "rate=\"${(rate * speed).roundToInt()}%\">$s</prosody></speak>"
            val p = ProcessBuilder("espeak-ng", "-m", "-v", "cmn", "--stdout", ssml).start()
            val wav = p.inputStream.use { it.readBytes() }
            check(p.waitFor() == 0) { "espeak-ng: " + p.errorStream.bufferedReader().readText() }
            Wav.read(wav)
        }
        progress(1f, tr("合成完成"))
        return Wav.Audio(parts[0].sampleRate, parts.flatMap { it.samples.asList() }.toFloatArray())
    }
}
