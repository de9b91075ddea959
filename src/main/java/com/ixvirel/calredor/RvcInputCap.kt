/*
 * Computes how many whole blocks to drop from an RVC input queue once it exceeds 1.5 blocks, after
 * a startup grace period.
 */
package com.ixvirel.calredor

/**
 * RVC 输入队列的封顶与丢弃。
 */
object RvcInputCap {
  const val MAX_QUEUE_PERMILLE = 1500
  const val FADE_MS = 10
  // 刚启动后的这段时间内一律不丢。
  const val GRACE_MS = 2000L

  /** 队列上限 = 1.5 × 块。 */
  fun limitSamples(block: Int) = (block.toLong() * MAX_QUEUE_PERMILLE / 1000L).toInt()

  /**
   * 本次该丢掉多少样本，按整块计。参数无效、仍在 [GRACE_MS] 内或队列未超上限时为 0。
   */
  fun drop(queued: Int, block: Int, rate: Int, sinceStartMs: Long): Int {
    if (block <= 0 || rate <= 0) return 0
    if (sinceStartMs < GRACE_MS) return 0
    val limit = limitSamples(block)
    if (queued <= limit) return 0
    val fade = rate * FADE_MS / 1000
    // For example, block 4800, rate 48000, queued 9000: limit 7200, count 1, 4200 remain (at least
    // 960), so 4800 are dropped.
    var count = ((queued - limit + block - 1) / block).coerceAtLeast(1)
    // 丢弃后队列里至少留下两倍淡出长度的样本
    while (count > 0 && queued.toLong() - count.toLong() * block < 2L * fade) count--
    return count * block
  }
}
