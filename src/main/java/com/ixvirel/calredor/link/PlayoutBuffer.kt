/*
 * Holds decoded 16-bit PCM between a writer and an audio consumer, and every method is
 * synchronized on the instance. Reads return nothing until primeN samples have built up. The
 * primed flag is cleared again after any short read.
 */
package com.ixvirel.calredor.link

/** 本端播放环形缓冲。
 *  积累到 primeN 后开始输出；超过 maxN 时砍掉最旧样本回到 primeN；欠采时零补并重新积累。 */
class PlayoutBuffer(private val primeN: Int, private val maxN: Int, cap: Int = 48000) {
    private val buf = ShortArray(cap)   // 环形，写满覆盖最旧
    private var head = 0
    private var count = 0
    private var primed = false
    var trimmed = 0L; private set
    var underruns = 0L; private set

    @Synchronized fun size() = count
    @Synchronized fun clear() { head = 0; count = 0; primed = false }

    /** 推入解码 PCM；超 maxN 砍老到 primeN，丢弃数累计到 [trimmed]。 */
    @Synchronized fun write(samples: ShortArray, off: Int = 0, len: Int = samples.size) {
        for (i in 0 until len) {
            val idx = (head + count) % buf.size
            buf[idx] = samples[off + i]
            // When the ring is full, moving head forward overwrites the oldest sample.
            if (count < buf.size) count++ else head = (head + 1) % buf.size
        }
        if (count > maxN) {
            // Example: with primeN 960, maxN 4800 and count 5000, the 4040 oldest samples are
            // dropped, leaving 960.
            val drop = count - (primeN)
            head = (head + drop) % buf.size; count -= drop; trimmed += drop
        }
    }

    /** 音轨消费端取样（16-bit）；返回实际取到的（不足补 0 后 primed 自动失效）。 */
    @Synchronized fun read(dst: ShortArray, len: Int): Int {
        if (!primed && count >= primeN) primed = true
        val n = if (primed) minOf(len, count) else 0
        for (i in 0 until n) { dst[i] = buf[head]; head = (head + 1) % buf.size }
        count -= n
        for (i in n until len) dst[i] = 0
        // With primed cleared, the next reads yield only zeros until primeN samples have built up
        // again.
        if (primed && n < len) { primed = false; underruns++ }
        return n
    }
}
