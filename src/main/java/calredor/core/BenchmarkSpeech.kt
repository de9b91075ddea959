/*
 * Loads the bundled speech and converts it to 16-bit samples, failing when the resource is missing
 * or its rate or length differ.
 */
package calredor.core

object BenchmarkSpeech {
    /** 读打包的 48k、6 秒测速人声 WAV，转为 16-bit 样本 */
    fun read48k(): ShortArray {
        val bytes = BenchmarkSpeech::class.java
            .getResourceAsStream("/calredor/bench-speech.wav")
            ?.use { it.readBytes() }
            ?: error("缺少打包的测速人声 bench-speech.wav")
        val w = Wav.read(bytes)

        check(
            w.sampleRate == 48000 && w.samples.size == 288000
        ) {
            "测速人声长度或采样率异常"
        }
        // Only the top is clamped: 1.0 gives 32767 and -1.0 gives -32768.
        return ShortArray(w.samples.size) { index -> (w.samples[index] * 32768f).toInt().coerceAtMost(32767).toShort() }
    }
}
