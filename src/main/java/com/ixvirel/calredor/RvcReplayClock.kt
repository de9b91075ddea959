/*
 * Replays a speech buffer as a fake 48 kHz input and a fake output sink, both paced by the
 * injected `now` clock. Input becomes available in proportion to the nanoseconds elapsed since
 * construction, and pull hands it out: `speech` is looped for `repetitions` copies, then
 * `flushFrames` zeros follow. Each push writes one output block into the ring. Before that write,
 * push lets playout read one 10 ms hop for every tick that has passed, and it records queue depth
 * and pending latency for the percentile reports. After the last push, finishListening drains
 * whatever is left in the ring.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.inject.RvcPlayout
import com.ixvirel.calredor.inject.ShortRing
import kotlin.math.ceil

/**
 * 假输入 + 假输出：用于离线重放 RVC 音频流。
 *
 * 输入按 48 kHz 墙钟持续释出；输出块写入 ring，再由 [RvcPlayout] 按 10 ms hop 与墙钟节奏读取。
 * [listen] 接收每个 hop 的输出（未读到的部分清零）。
 */
@Suppress("TooManyFunctions")
class RvcReplayClock(
    private val speech: ShortArray,
    private val step: Int,
    private val flushFrames: Int = 0,
    private val repetitions: Int = 2,
    private val listen: ((ShortArray) -> Unit)? = null,
    private val startupHoldMs: Int = 0,
    private val now: () -> Long = System::nanoTime,
) {
    private val rate = 48000
    val blocks: Int
    private val frames: Int
    private val start: Long
    /**
     * The ring holds three seconds of audio, which is 144000 samples.
     */
    private val ring = ShortRing(rate * 3)
    private val playout = RvcPlayout()
    /**
     * A hop is 480 samples, which is 10 ms at 48000 Hz.
     */
    private val hop = ShortArray(rate / 100)
    private val depthsMs = ArrayList<Long>()
    private val pendingMs = ArrayList<Long>()
    /**
     * The priming amount is one block plus 80 ms, so a step of 960 gives 960 + 3840 = 4800
     * samples.
     */
    private val prime: Int

    @Volatile var writes = 0
        private set
    private var lastWrite = 0L
    private var firstWrite = 0L
    /**
     * This counts the 10 ms hops consumed so far, and push advances it until it matches the ticks
     * elapsed since start.
     */
    private var reads = 0L
    /**
     * This holds the 10 ms tick of each push, with at most `blocks` entries kept for
     * compareStartup.
     */
    private val writeTicks: ArrayList<Long>

    /** 是否收到过绝对值大于 1 的输出样本。 */
    var signal = false
        private set
    /**
     * This is the absolute input index of the next sample to hand out, and it includes samples
     * skipped as lost.
     */
    private var pulled = 0

    @Volatile var inputLostSamples = 0L
        private set

    companion object {
        /** 最近秩法百分位；空列表返回 0。 */
        fun percentile(values: List<Long>, p: Double): Long {
            if (values.isEmpty()) return 0L
            // The rank index is clamped into range, so with 10 values and p = 0.95, ceil(9.5) = 10
            // selects index 9, which is the largest value.
            return values.sorted()[(ceil(p * values.size).toInt() - 1).coerceIn(values.indices)]
        }

        private val EMPTY = ShortArray(0)

        /** 长度在 2880..48000 之间、为 480 的整数倍、符合 [expectedSamples] 且全部有限时才有效。 */
        fun validWave(y: FloatArray, expectedSamples: Int? = null): Boolean {
            if (y.size < 2880 || y.size > 48000 ||
                y.size % 480 != 0
            ) return false
            if (expectedSamples != null && y.size != expectedSamples) return false
            return y.all { it.isFinite() }
        }
    }

    init {
        require(step > 0)
        require(speech.isNotEmpty() && flushFrames >= 0 && repetitions > 0)
        // multiplyExact throws on overflow, and the integer division drops any partial final
        // block: 1000 samples × 2 with a step of 960 gives 2 blocks and 1920 frames.
        blocks = Math.multiplyExact(speech.size, repetitions) / step
        frames = blocks * step
        start = now()
        prime = step + rate * 80 / 1000
        writeTicks = ArrayList(blocks)
        require(blocks >= 2)
    }

    val underruns: Int get() = playout.underruns.toInt()
    val clippedFrames: Long get() = ring.overwrittenSamples
    val startupPadSamples: Long get() = playout.startupPadSamples
    val rebufferPadSamples: Long get() = playout.rebufferPadSamples
    val readSamples: Long get() = playout.readSamples
    /**
     * The third argument is the number of ticks the clock is ahead of consumed hops, clamped to
     * whole hops that fit in the ring and converted to samples.
     */
    @Synchronized fun silencePaceCredit(block: Int): Int =
        ring.silencePaceCredit(
            queuedInputSamples(),
            block,
            ((now() - start) / 10_000_000L - reads)
                .coerceIn(0L, ring.capacity.toLong() / hop.size)
                .toInt() * hop.size,
        )

    /** 第 [id] 块的精确就绪时刻（ns）。 */
    fun readyNs(id: Long): Long =
        start + id * step * 1_000_000_000L / rate

    @Synchronized fun queuedInputSamples(): Int {
        val elapsedNs = (now() - start).coerceAtLeast(0L)
        // The cap stops input from growing once the speech and the flush tail have all been
        // released.
        val written = (elapsedNs * rate / 1_000_000_000L)
            .coerceAtMost(frames.toLong() + flushFrames).toInt()
        // 超过 3 秒未取的输入视为丢失
        val lostNow = (written - pulled - rate * 3)
            .coerceAtLeast(0)
        // Moving pulled past the lost samples makes pull skip them. For example, with 200000
        // written and nothing pulled, 56000 samples are lost and 144000 stay queued.
        pulled += lostNow
        inputLostSamples += lostNow
        return (written - pulled)
    }

    @Synchronized fun pull(max: Int): ShortArray {
        val n = minOf(queuedInputSamples(), max)
        if (n == 0) return EMPTY
        val out = ShortArray(n)
        for (i in out.indices) {
            val p = pulled + i
            // Indices past `frames` yield silence for the flush tail, and the modulo loops the
            // speech across repetitions.
            out[i] = if (p < frames) speech[p % speech.size] else 0
        }
        pulled += n
        return out
    }

    @Synchronized fun push(pcm: ShortArray) {
        check(pcm.size == step) { "重放中输出块长改变" }
        val nowNs = now()
        // This is the number of 10 ms ticks since start, and the loop below catches playout reads
        // up to it.
        val logicalBlock = ((nowNs - start) / 10_000_000L)
        if (writeTicks.size < blocks) writeTicks += logicalBlock
        while (reads < logicalBlock) {
            consume()
            reads++
            val mixerTime = reads * hop.size
            // Pending latency is recorded only while mixer time is within the replayed frames. For
            // example, 10 reads give 4800 samples; with 3840 read, that is 960 × 1000 / 48000 = 20
            // ms.
            if (mixerTime <= frames) {
                pendingMs += (mixerTime - playout.readSamples).coerceAtLeast(0L) * 1000L / rate
            }
        }
        // 在写入本块前采样队列深度。
        if (playout.primed) {
            // Depth is capped at capacity minus one block so that it reflects the room this write
            // needs.
            depthsMs += (ring.size().coerceAtMost(ring.capacity - pcm.size).toLong()) * 1000L / rate
        }
        ring.write(pcm, 0, pcm.size)
        if (writes == 0) firstWrite = nowNs
        lastWrite = nowNs
        writes += 1
        // Once set, signal stays true for the rest of the replay.
        if (!signal) signal = pcm.any { it > 1 || it < -1 }
    }

    private fun consume(draining: Boolean = false): Int {
        // The deadline passed to playout is the end of tick `reads + 1`.
        val n = playout.read(
            ring,
            hop,
            prime,
            step,
            0,
            startupHoldMs,
            start + (reads + 1) * 10_000_000L,
        )
        // draining 时读到 0 不回调；其余情况把未读部分清零后交给监听。
        if (!draining || n > 0) listen?.invoke(hop.also { it.fill(0, n, it.size) })
        return n
    }

    /**
     * 把 ring 中剩余数据逐 hop 送给监听，直到不足一个 hop、未 prime 且不够起播量，或读取为 0。
     * 返回 ring 中剩余的样本数。
     */
    @Synchronized fun finishListening(): Int {
        if (listen != null) {
            // Draining stops once less than a hop remains. Before priming, it also stops when the
            // ring holds less than the larger of the prime amount and the playout target.
            while (ring.size() >= hop.size &&
                    (playout.primed || ring.size() >= maxOf(prime, playout.targetSamples))) {
                if (consume(draining = true) == 0) break
            }
        }
        return ring.size()
    }

    /**
     * This spans from block 1's ready time to whichever is later, the last write or the ready time
     * of the final block.
     */
    @Synchronized fun elapsedMs(): Long =
        (maxOf(lastWrite, readyNs(blocks.toLong())) - readyNs(1L)) / 1_000_000L

    @Synchronized fun outputSpanMs(): Long =
        if (writes < 2) 0L else (lastWrite - firstWrite) / 1_000_000L

    @Synchronized fun queueP95Ms(): Long = percentile(depthsMs, 0.95)

    /** 没有样本、有输入丢失或 ring 覆盖时返回 null。 */
    @Synchronized fun pendingAtMixerP95Ms(): Long? =
        if (pendingMs.isEmpty() || inputLostSamples != 0L || clippedFrames != 0L) null
        else percentile(pendingMs, 0.95)

    @Synchronized fun compareStartup(): RvcStartupReplay.Comparison? {
        // A comparison is made only for exactly two repetitions of whole blocks, with every block
        // written, the block a multiple of the hop, and no input loss or ring overwrite.
        if (repetitions != 2 || speech.size % step != 0 || writes != blocks ||
            step % hop.size != 0 || inputLostSamples != 0L || clippedFrames != 0L
        ) return null
        return RvcStartupReplay.compare(writeTicks, step / hop.size)
    }
}
