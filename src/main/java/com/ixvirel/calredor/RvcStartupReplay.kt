/*
 * Replays measured write times, in 10 ms ticks, through a fresh ShortRing and RvcPlayout to test
 * whether a hold derived from early timing jitter starts playback sooner without losing
 * continuity. compare rejects malformed input, derives the hold from the first half, then
 * simulates the second half and the whole list with and without it.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.inject.RvcPlayout
import com.ixvirel.calredor.inject.ShortRing

object RvcStartupReplay {
    /**
     * 前半段写入节拍的最大漂移决定候选首块观察时长，后半段及全段用于验证。
     */
    fun compare(writes: List<Long>, stepTicks: Int): Comparison? {
        if (stepTicks !in setOf(25, 30, 50) ||
            writes.size < 16 || writes.size % 2 != 0
        ) return null
        if (writes.zipWithNext().any { it.second < it.first }) return null
        if (writes.first() < 0L ||
            writes.last() - writes.first() !in 1L..((writes.size * stepTicks).toLong() shl 1)
        ) return null
        val half = writes.size / 2
        var lead = 0
        var slack = 0
        for (index in 1 until half) {
            // slack is the lowest drift so far, starting at 0, and lead the largest rise above it;
            // with step 25 and writes 0, 25, 60, 70 the drifts are 0, 10, -5, so lead is 10 and
            // holdTicks 12.
            val drift = (writes[index] - writes[0]).toInt() - index * stepTicks
            lead = maxOf(lead, drift - slack)
            slack = minOf(slack, drift)
        }
        val holdTicks = lead + 2
        val validation = writes.subList(half, writes.size)
        val legacy = simulate(validation, stepTicks, null)
        val trial = simulate(validation, stepTicks, holdTicks)
        // The hold must also stay below one step and win on the full list.
        val durable = holdTicks < stepTicks && legacy.compareBetter(trial) &&
            simulate(writes, stepTicks, null).compareBetter(simulate(writes, stepTicks, holdTicks))
        return Comparison(holdTicks * 10, validation.size, legacy, trial, durable)
    }

    private fun simulate(writes: List<Long>, block: Int, floorTicks: Int?): Playback {
        val ring = ShortRing(300)
        val playout = RvcPlayout()
        val source = ShortArray(block)
        val out = ShortArray(1)
        var tick = 0
        var startTick = -1
        var lowWater = Int.MAX_VALUE
        for (write in writes) {
            val at = (write - writes.first()).toInt()
            // Advance the reader one tick at a time up to this write.
            while (tick < at) {
                tick++
                if (playout.read(ring, out, block + 8, block, 0,
                        (floorTicks ?: 0) * 10, tick * 10_000_000L) != 0 && startTick < 0) startTick = tick
            }
            if (playout.primed) lowWater = minOf(lowWater, ring.size())
            ring.write(source, 0, block)
        }
        // -1 means no read returned nonzero; a low water of 0 means the playout never primed
        // before a write.
        return Playback(
            if (startTick >= 0) startTick * 10 else -1,
            playout.underruns,
            if (lowWater == Int.MAX_VALUE) 0 else lowWater,
            ring.overwrittenSamples,
        )
    }

    /**
     * The other run wins only if it started earlier, neither run had underruns or overwrites, and
     * its ring never fell below one sample.
     */
    private fun Playback.compareBetter(other: Playback) =
        startMs > other.startMs && other.startMs >= 0 && underruns == 0L && other.underruns == 0L &&
            overwritten == 0L && other.overwritten == 0L && other.lowWaterTicks >= 1

    data class Playback(val startMs: Int, val underruns: Long, val lowWaterTicks: Int, val overwritten: Long)

    data class Comparison(
        val holdMs: Int,
        val validationBlocks: Int,
        val legacy: Playback,
        val trial: Playback,
        val passed: Boolean,
    ) {
        fun report(): String {
            val outcome = if (passed) "后半段及全段通过连续性与余量检查。" else "保留常规预缓冲。"
            return "按本次实测写入节拍模拟起播。后半段 $validationBlocks 块，" +
                "常规首读距首块 ${legacy.startMs} ms，读空 ${legacy.underruns} 次。" +
                "候选首块观察 $holdMs ms，首读距首块 ${trial.startMs} ms，读空 ${trial.underruns} 次。$outcome"
        }
    }
}
