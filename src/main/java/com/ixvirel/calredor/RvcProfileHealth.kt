/*
 * Counts consecutive over-budget reports and signals from the fifth in a row, and keeps a one-shot
 * failure flag.
 */
package com.ixvirel.calredor

class RvcProfileHealth {
    private var consecutive = 0
    private var failed = false

    @Synchronized fun reset() { consecutive = 0; failed = false }
    @Synchronized fun overBudget(over: Boolean): Boolean {
        consecutive = if (over) consecutive + 1 else 0
        return consecutive >= 5
    }
    // True only for the first call after a reset.
    @Synchronized fun firstFailure(): Boolean {
        if (failed) return false
        failed = true
        return true
    }
}
