package calredor.core

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** WAV 读写：单声道 float 样本（-1..1），文件里是 16-bit PCM */
object Wav {
    class Audio(val sampleRate: Int, val samples: FloatArray)

    /** 读 RIFF/WAVE：16-bit PCM 或 32-bit float；多声道取平均 */
    fun read(bytes: ByteArray): Audio {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
        require(bytes.size >= 12 && tag(0) == "RIFF" && tag(8) == "WAVE") { "不是 WAV 文件" }
        var format = 0; var channels = 0; var rate = 0; var bits = 0
        var pos = 12
        // Chunks are walked in order; an odd-sized chunk is followed by one pad byte.
        while (pos + 8 <= bytes.size) {
            val size = b.getInt(pos + 4)
            val body = pos + 8
            when (tag(pos)) {
                "fmt " -> {
                    format = b.getShort(body).toInt(); channels = b.getShort(body + 2).toInt()
                    rate = b.getInt(body + 4); bits = b.getShort(body + 14).toInt()
                }
                "data" -> {
                    require((format == 1 && bits == 16) || (format == 3 && bits == 32)) { "只支持 16-bit PCM 或 32-bit float WAV" }
                    val frame = bits / 8 * channels
                    // A data size running past the end (streamed files) is cut to what is there.
                    val n = minOf(size.toLong() and 0xffffffffL, (bytes.size - body).toLong()).toInt() / frame
                    val samples = FloatArray(n) { i ->
                        var sum = 0f
                        for (c in 0 until channels) {
                            val at = body + i * frame + c * bits / 8
                            sum += if (bits == 16) b.getShort(at) / 32768f else b.getFloat(at)
                        }
                        sum / channels
                    }
                    return Audio(rate, samples)
                }
            }
            pos = body + size + (size and 1)
        }
        error("WAV 缺少 data 块")
    }

    /** 写 16-bit PCM 单声道 WAV；样本先整体缩放到最大幅度恰为 [peak] */
    fun write(file: File, samples: FloatArray, sampleRate: Int, peak: Float) {
        val max = samples.fold(0f) { a, v -> maxOf(a, kotlin.math.abs(v)) }
        val gain = if (max > 0f) peak / max else 1f
        val n = samples.size * 2
        // The 44-byte header: RIFF size 36 + n, fmt chunk 16, PCM (1), 1 channel, 16 bits.
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n)
        for (v in samples) b.putShort(((v * gain).coerceIn(-1f, 1f) * 32767).toInt().toShort())
        file.writeBytes(b.array())
    }
}
