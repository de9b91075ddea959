package com.ixvirel.calredor

/**
 * Ten-second sliding window of pressure events (timestamps in ns).
 *
 * Reports true once three events fall within the window, then starts over.
 */
class RvcPressureWindow {
  private val events = ArrayDeque<Long>()

  fun clear() {
    events.clear()
  }

  fun repeated(now: Long): Boolean {
    events += now
    // first() always exists because now was just added; events older than 10 s before now are
    // dropped.
    while (now - events.first() > 10_000_000_000L) events.removeFirst()
    if (events.size < 3) return false
    // Clearing after a report means the next report needs three new events.
    clear()
    return true
  }
}
