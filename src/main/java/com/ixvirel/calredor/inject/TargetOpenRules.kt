package com.ixvirel.calredor.inject

/**
 * Pure decision rules: the queue depth kept when a target session opens, parking and switching
 * the Bluetooth mic, and the fast-silence reset window.
 */
object TargetOpenRules {

  /**
   * Queue depth to keep when a session opens into [obNow] samples of backlog. A negative
   * [valley] means nothing was measured: keep everything. Otherwise trim by the measured valley
   * above [prime], never below [trimJit]+[prime]; with [quietOk], trim further toward
   * [quietTarget].
   */
  fun openKeep(obNow: Int, valley: Int, prime: Int, trimJit: Int, sr: Int, quietOk: Boolean): Int {
    if (valley < 0) return obNow // nothing measured
    // With obNow 9600, valley 4000, prime 3200 and trimJit 960, floor = max(4160, 8800) = 8800.
    val floor = maxOf(trimJit + prime, obNow - (valley - prime))
    if (!quietOk) return floor
    val quietTarget = quietTarget(prime, sr)
    // This never returns more than floor. In the example above at 16 kHz, quietTarget is 2400,
    // giving min(8800, max(2400, 8000)) = 8000.
    return minOf(floor, maxOf(quietTarget, obNow - (valley - quietTarget)))
  }

  /** Quiet queue depth: [QUIET_KEEP_MIN_MS] of audio at [sr], or half of [prime] if larger. */
   const val QUIET_KEEP_MIN_MS = 150
   const val QUIET_BEFORE_MS = 1_000L
   const val QUIET_GUARD_MS = 2_000L
  /**
   * Integer math: at 48000 Hz, 150 ms gives 7200 samples.
   */
  fun quietTarget(prime: Int, sr: Int): Int = maxOf(sr * QUIET_KEEP_MIN_MS / 1000, prime / 2)

  /**
   * Park the Bluetooth mic once a lazily opened, selected route that has not fallen back has
   * seen no recorders for [BT_IDLE_RELEASE_MS].
   */
   const val BT_IDLE_RELEASE_MS = 3_000L
   const val BT_READY_MIN_MS = 500L
   const val BT_READY_MAX_MS = 1_500L
   /**
    * fastSilence accepts open ages from 0 to this window inclusive; a negative age never matches.
    */
   const val SIL_FAST_WINDOW_MS = 2_000L
   const val SIL_FAST_REBUILD_GAP_MS = 1_000L
   const val SIL_FAST_POLL_MS = 100L
  /**
   * Returns false once parked, so a parked mic is never parked again.
   */
  fun btShouldPark(lazy: Boolean, btSelected: Boolean, fellBack: Boolean,
                           recCount: Int, idleMs: Long, parked: Boolean): Boolean =
    lazy && btSelected && !fellBack && !parked && recCount == 0 && idleMs >= BT_IDLE_RELEASE_MS

  /** True after [BT_READY_MIN_MS] when the comm route is Bluetooth, else after [BT_READY_MAX_MS]. */
  fun btSwitchNow(elapsedMs: Long, commIsBt: Boolean): Boolean =
    if (commIsBt) elapsedMs >= BT_READY_MIN_MS else elapsedMs >= BT_READY_MAX_MS

  /** Predicate of the fast-silence window reset. */
  fun fastSilence(openAgeMs: Long, silenced: Boolean, sinceRebuildMs: Long): Boolean =
    silenced && openAgeMs in 0..SIL_FAST_WINDOW_MS && sinceRebuildMs >= SIL_FAST_REBUILD_GAP_MS
}
