/*
 * Runs a one-shot A/B trial of a scheduling change, fed one observe call per block. Blocks are
 * averaged over windows of 4 contiguous blocks. Sustained slow baseline windows under input
 * pressure yield TRY and move to TESTING. A good test window yields KEEP and moves to CANDIDATE.
 * RESTORE ends the trial in FINISHED, and after that observe returns null. expire runs at the
 * start of every observe call, which times out a trial that never gathers a full window.
 */
package com.ixvirel.calredor

/**
 * 现场调度 A/B 试验的纯状态机。
 *
 * id、时间、capture loss 或测试档任一不连续时丢弃当前窗口；每满 4 个连续块评估一次。
 * 测试中变慢、capture loss 率高于基线或没有明显收益时恢复基线。
 */
class RvcScheduleTrial {
    enum class Action { TRY, KEEP, RESTORE }
    data class Result(
        val action: Action,
        val baselineMs: Long,
        val observedMs: Long,
        val reason: String,
    )

    private enum class State { BASELINE, TESTING, CANDIDATE, FINISHED }

    private var state = State.BASELINE
    private var baseline = 0L
    private var baselineLossRate = 0.0
    private var trialStart = 0L
    private var previousId = -1L
    private var previousTime = 0L
    private var previousLoss = 0L
    private var previousCandidate = false
    private var count = 0
    private var elapsed = 0L
    private var lost = 0L
    private var slowCount = 0

    val testing: Boolean
        get() = state == State.TESTING

    private fun clearWindow() {
        count = 0
        elapsed = 0L
        lost = 0L
        slowCount = 0
    }

    fun expire(nowMs: Long, hopMs: Int): Result? {
        // The timeout is 14 hops after TRY: with a hopMs of 10, expiry comes at more than 140 ms.
        if (!testing || nowMs - trialStart <= hopMs.toLong() * 14L) return null
        state = State.FINISHED
        return Result(Action.RESTORE, baseline, if (count > 0) elapsed / count else 0L, "insufficient-contiguous-blocks")
    }

    fun observe(
        id: Long,
        nowMs: Long,
        hopMs: Int,
        candidateBlock: Boolean,
        captureLost: Long,
        inputPressure: Boolean,
    ): Result? {
        if (state == State.FINISHED) return null
        expire(nowMs, hopMs)?.let { return it }
        val elapsedMs = nowMs - previousTime
        val lostDelta = captureLost - previousLoss
        // Candidate blocks must appear exactly when the state is not BASELINE, so a mode mismatch
        // counts as a break.
        val contiguous = id == previousId + 1L &&
            elapsedMs > 0L &&
            lostDelta >= 0L &&
            candidateBlock == previousCandidate &&
            candidateBlock == (state != State.BASELINE)
        // The previous values update even on a break, so the next block can start a fresh window.
        previousId = id; previousTime = nowMs; previousLoss = captureLost; previousCandidate = candidateBlock
        if (!contiguous) {
            clearWindow()
            return null
        }
        count++
        elapsed += elapsedMs
        lost += lostDelta
        if (elapsedMs > hopMs.toLong()) slowCount++
        val avgMs = elapsed / count
        // Testing aborts early from two blocks on, once the average exceeds 1.25 × baseline. With
        // a baseline of 12, the limit is 15, so an average of 16 restores.
        if (state == State.TESTING && count >= 2 && avgMs > baseline * 5L / 4L) {
            return restore(avgMs, "slower")
        }
        if (count < 4) return null
        // Loss is measured as samples lost per elapsed millisecond, and elapsed is positive here
        // because every counted block added more than 0.
        val lossRate = lost.toDouble() / elapsed.toDouble()
        val repeatedOverrun = slowCount >= 3
        clearWindow()
        return when (state) {
            State.BASELINE -> {
                // A trial starts only under input pressure, with at least 3 of the 4 blocks slow
                // and an average of at least 1.1 hops, which is 11 ms for a 10 ms hop.
                if (!inputPressure || !repeatedOverrun || avgMs < hopMs.toLong() * 11L / 10L) return null
                baseline = avgMs
                baselineLossRate = lossRate
                trialStart = nowMs
                state = State.TESTING
                Result(Action.TRY, baseline, 0L, "sustained-input-backlog")
            }
            State.TESTING -> when {
                lossRate > baselineLossRate -> restore(avgMs, "capture-loss-increased")
                // Keeping requires an average of at most 0.9 × baseline. With a baseline of 20, an
                // average of 18 keeps and 19 restores.
                10L * avgMs > baseline * 9L -> restore(avgMs, "no-clear-gain")
                else -> {
                    state = State.CANDIDATE
                    Result(Action.KEEP, baseline, avgMs, "faster-without-extra-capture-loss")
                }
            }
            State.CANDIDATE -> when {
                lossRate > baselineLossRate -> restore(avgMs, "capture-loss-increased")
                inputPressure && repeatedOverrun && avgMs >= baseline -> restore(avgMs, "gain-lost")
                else -> null
            }
            State.FINISHED -> null
        }
    }

    private fun restore(avgMs: Long, reason: String): Result {
        state = State.FINISHED
        return Result(Action.RESTORE, baseline, avgMs, reason)
    }
}
