package com.ixvirel.calredor

/**
 * Watches the pace of raw-input blocks of one size.
 *
 * Fed once per round with the block size, the queue depth, the cumulative
 * loss count and a monotonic timestamp. Over three intervals of the same
 * size it reports slowing when at least two arrivals came later than one
 * block interval, the whole span exceeded three intervals plus 10 ms, and
 * queue depth plus loss grew by at least 10 ms of samples.
 */
class RvcInputPace(private val rate: Int) {
  init {
    require(rate > 0)
  }

  var elapsedMs = 0L
    private set
  var growthSamples = 0L
    private set
  private var block = 0
  private var beginNs = 0L
  private var previousNs = 0L
  private var startDepth = 0
  private var startLost = 0L
  private var late = 0
  private var intervals = 0

  /** Folds one round; true when the last three intervals show slowing. */
  fun slowing(step: Int, depth: Int, lost: Long, nowNs: Long): Boolean {
    // A queue shorter than one block resets tracking, so the next full round starts a new window.
    if (depth < step) {
      block = 0
      return false
    }
    var slowed = false
    if (step == block) {
      // One block's duration in ns. For example, 4800 samples at 48000 Hz is 100 ms.
      val owed = step * 1_000_000_000L / rate
      if (nowNs - previousNs > owed) ++late
      if (++intervals == 3) {
        val span = nowNs - beginNs
        elapsedMs = span / 1_000_000L
        growthSamples = depth - startDepth + (lost - startLost)
        // rate / 100 samples equals 10 ms of audio.
        slowed = late >= 2 && span > owed * 3 + 10_000_000L && growthSamples >= rate / 100
      }
    }
    // The window restarts when the block size changes or after three intervals are judged, so
    // windows never overlap.
    if (step != block || intervals == 3) {
      block = step
      beginNs = nowNs
      startDepth = depth
      startLost = lost
      intervals = 0
      late = 0
    }
    previousNs = nowNs
    return slowed
  }
}
