/*
 * Tracks recent processing blocks and trouble events to judge whether the standard tier is
 * overloaded. block() and trouble() record samples, snapshot() turns them into counts and a median
 * for one block size, and overloaded() applies the thresholds to those counts.
 */
package com.ixvirel.calredor

import kotlin.collections.ArrayDeque

class RvcTierOverload {
    private val blocks = ArrayDeque<Done>()
    private val troubles = ArrayDeque<Long>()

    @Synchronized
    fun clear() {
        blocks.clear()
        troubles.clear()
    }

    @Synchronized
    fun block(nowMs: Long, blockMs: Int, workMs: Long) {
        blocks.addLast(Done(nowMs, blockMs, workMs))
        // Keeps up to 120 entries across all block sizes, so snapshot can still find 30 of one
        // size.
        while (blocks.size > MAX_BLOCKS * 4) blocks.removeFirst()
    }

    @Synchronized
    fun trouble(nowMs: Long) {
        troubles.addLast(nowMs)
        // Only the newest 64 trouble times are kept, so the 60 s count can never exceed 64.
        while (troubles.size > 64) troubles.removeFirst()
    }

    /**
     * Takes no lock itself; the lock is taken inside snapshot, which is skipped when
     * captureGrowing is true.
     */
    fun canTryLarger(nowMs: Long, blockMs: Int, captureGrowing: Boolean): Boolean {
        return captureGrowing || snapshot(nowMs, blockMs).overloaded
    }

    @Synchronized
    fun snapshot(nowMs: Long, blockMs: Int): Snapshot {
        val recent =
            blocks.filter {
                it.blockMs == blockMs && nowMs - it.ms in 0..MAX_AGE_MS
            }.takeLast(MAX_BLOCKS)
        // Index size/2 picks the upper middle for even counts, e.g. 4 samples give the third
        // smallest; an empty list gives 0.
        val work = recent.map { it.workMs }.sorted()
        return Snapshot(
            blockMs,
            recent.size,
            recent.count { it.workMs > blockMs },
            work.getOrElse(work.size / 2) { 0L },
            troubles.count { nowMs - it in 0..TROUBLE_WINDOW_MS },
        )
    }

    data class Snapshot(
        val blockMs: Int,
        val samples: Int,
        val overBudget: Int,
        val workP50: Long,
        val troubles: Int,
    ) {
        val overloaded: Boolean
            get() = RvcTierOverload.overloaded(samples, overBudget, troubles)

        fun line(): String =
            "standardBlockMs=$blockMs standardBlocks=$samples " +
                "standardOverBudget=$overBudget standardWorkP50Ms=$workP50 " +
                "standardTroubles60s=$troubles standardOverloaded=$overloaded"
    }

    companion object {
        const val REASON = "insufficient-speech-standard-overloaded"
        const val INSUFFICIENT = "insufficient-contiguous-speech"
        const val MIN_BLOCKS = 8
        const val MAX_BLOCKS = 30
        const val OVER_PERMILLE = 500
        const val TROUBLE_OVER_PERMILLE = 250
        const val MIN_TROUBLES = 3
        const val TROUBLE_WINDOW_MS = 60_000L
        const val MAX_AGE_MS = 120_000L

        /**
         * Needs at least 8 samples, then either half over budget or, with 3 or more troubles in 60
         * s, a quarter over budget. For example, 10 samples with 3 over budget fail alone (3000 <
         * 5000) but pass with 3 troubles (3000 >= 2500).
         */
        fun overloaded(samples: Int, overBudget: Int, troubles: Int): Boolean =
            samples >= MIN_BLOCKS &&
                (overBudget * 1000L >= OVER_PERMILLE.toLong() * samples ||
                    (troubles >= MIN_TROUBLES &&
                        overBudget * 1000L >= TROUBLE_OVER_PERMILLE.toLong() * samples))

        /**
         * True only for the insufficient-speech reason when the earlier snapshot was overloaded; a
         * null snapshot gives false.
         */
        fun hold(reason: String, before: Snapshot?): Boolean =
            reason == INSUFFICIENT && before?.overloaded == true
    }

    private class Done(val ms: Long, val blockMs: Int, val workMs: Long)
}
