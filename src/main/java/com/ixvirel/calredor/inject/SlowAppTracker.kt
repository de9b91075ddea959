package com.ixvirel.calredor.inject

/**
 * Tracks packages whose target audio windows look slow.
 *
 * Each [TargetWindow] either trips its package ([slow]: enough drops, a high drop share and a
 * low big-core ratio), clears it ([clean]: enough blocks with a low drop share), or leaves the
 * previous state in place. The most recently tripped package is reported by [latest] and
 * [statusValue].
 */
class SlowAppTracker {
  companion object {
    const val MIN_DROPS = 3L
    const val SLOW_DROP_PCT = 20
    const val CLEAR_DROP_PCT = 10
    const val CLEAR_MIN_BLOCKS = 6L
    const val SLOW_FREQ_RATIO = 0.5f   // highest bigRatio that still counts as slow

    /** Trip condition; a negative bigRatio (not sampled) never trips. */
    fun slow(w: TargetWindow) = w.drops >= MIN_DROPS && w.dropPct >= SLOW_DROP_PCT &&
        w.bigRatio >= 0f && w.bigRatio <= SLOW_FREQ_RATIO

    fun clean(w: TargetWindow) = w.blocks >= CLEAR_MIN_BLOCKS && w.dropPct < CLEAR_DROP_PCT

    /**
     * Picks the upper middle for even sizes ([1,2,3,4] gives 3) and returns -1 when the list is
     * empty.
     */
    fun median(v: List<Int>): Int = if (v.isEmpty()) -1 else {
        val s = v.sorted(); s[s.size / 2]
    }
    fun medianF(v: List<Float>): Float = if (v.isEmpty()) -1f else {
        val s = v.sorted(); s[s.size / 2]
    }
    fun mode(v: List<String>): String =
        v.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: "?"
  }

  private val slowPkgs = LinkedHashMap<String, TargetWindow>() // insertion order = latest last

  /** Feed one window; returns true while the window's package is tracked as slow. */
  @Synchronized
  fun update(w: TargetWindow): Boolean {
    // A window with an empty package is never tracked.
    if (w.pkg.isEmpty()) return false
    return if (slow(w)) {
      // Remove before put: re-putting an existing key keeps its old position, and this moves a
      // re-tripped package to the end so [latest] reports it.
      slowPkgs.remove(w.pkg); slowPkgs[w.pkg] = w
      true
    } else if (clean(w)) {
      slowPkgs.remove(w.pkg)
      false
    } else {
      // Neither trip nor clear: keep the previous state.
      slowPkgs.containsKey(w.pkg)
    }
  }

  @Synchronized fun latest(): TargetWindow? = slowPkgs.values.lastOrNull()

  @Synchronized fun clear() = slowPkgs.clear()

  /** Status line: "pkg,dropPct,bigMhz,bigRatioPct,sched27", or "" when nothing is slow. */
  @Synchronized
  fun statusValue(): String = latest()?.let {
    "${it.pkg},${it.dropPct},${it.bigMhz},${if (it.bigRatio < 0f) -1 else (it.bigRatio * 100).toInt()},${if (it.sched27) 1 else 0}"
  } ?: ""
}
