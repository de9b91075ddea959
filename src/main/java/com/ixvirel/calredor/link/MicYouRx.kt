/*
 * Adapts a MicYouServer to LinkRx by forwarding each counter, the peer and stop to it; getters
 * re-read the server on every access, so values stay live.
 */
package com.ixvirel.calredor.link

/** Exposes a [MicYouServer] as a [LinkRx]. */
internal class MicYouRx(val s: MicYouServer) : LinkRx {
  override val packets get() = s.packets
  override val lost get() = s.lost
  override val reordered get() = s.reordered
  override val late get() = s.late
  override val jitterMs get() = s.jitterMs
  override val rttMs get() = s.rttMs
  override val peer get() = s.peer
  /**
   * Only the exact string "tcp" maps to "TCP"; any other value, including "TCP" or empty, reports
   * "UDP".
   */
  override val transport get() = if (s.transport == "tcp") "TCP" else "UDP"
  override val rejected get() = s.rejected
  override val opusPackets get() = s.opusPackets
  override fun stop() = s.stop()
  override val extra get() = ""
}
