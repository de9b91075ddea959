package com.ixvirel.calredor.repo

/**
 * Mutual exclusion/debounce for repo refresh (auto vs manual vs forced).
 * Rules:
 *  - At most one refresh in progress; a forced trigger while running queues one requery (pending flag).
 *  - Manual after done: short cooldown (ms).
 */
class RepoRefreshGate(private val cooldownMs: Long = COOLDOWN_MS) {
    var running: Boolean = false
        private set
    private var pending = false
    /**
     * MIN_VALUE means no refresh has finished yet, so the first manual request has no cooldown.
     */
    private var lastDone = Long.MIN_VALUE

    sealed class Decision {
        /** Use as new refresh. */
        object Start : Decision()
        /** Already running; queue re-query once more after completion. */
        object Queued : Decision()
        /** Already running; trigger dropped. */
        object Busy : Decision()
        /** Manual but cooldown active; carries remaining sec. */
        data class Cooldown(val secondsLeft: Int) : Decision()
    }

    /**
     * Decision for a new refresh trigger.
     * [kind] MANUAL is subject to the cooldown; FORCE queues a requery when running.
     */
    fun request(now: Long, kind: Kind): Decision {
        if (running) {
            // pending is a flag, so several forced triggers during one run queue a single requery.
            if (kind == Kind.FORCE) { pending = true; return Decision.Queued }
            return Decision.Busy
        }
        // AUTO and FORCE requests skip the cooldown.
        if (kind == Kind.MANUAL && lastDone != Long.MIN_VALUE) {
            val left = cooldownMs - (now - lastDone)
            // If the clock went backwards, the cooldown is skipped rather than blocking.
            if (left > 0 && now >= lastDone) {
                // Rounds up: 1 ms left gives 1 s, and 10,000 ms gives 10 s.
                return Decision.Cooldown(((left + 999) / 1000).toInt())
            }
        }
        running = true
        return Decision.Start
    }

    /** After refresh done; returns pending flag (requery once). */
    fun finish(now: Long): Boolean {
        // Clears pending. A true return means one requery was queued.
        running = false
        lastDone = now
        val p = pending
        pending = false
        return p
    }

    enum class Kind { MANUAL, AUTO, FORCE }

    companion object {
        const val COOLDOWN_MS = 10_000L
    }
}
