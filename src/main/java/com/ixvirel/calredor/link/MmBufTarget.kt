/*
 * Turns jitter, RTT and a cumulative underrun counter into a playback buffer target. update folds
 * increases in the underrun count into a decaying boost, adds the boost to base, caps the sum and
 * rate-limits only downward moves. Callers pass nowMs themselves, so it should be monotonic.
 */
package com.ixvirel.calredor.link

/**
 * 自适应缓冲目标控制器（默认 UDP 40–120ms、TCP 80–200ms）：
 * 按抖动算基线（TCP 另加 0–400ms 的 RTT）；每次新增欠载加成 15ms（单次至多计 4 次，总加成 ≤80ms），
 * 距上次欠载 >20s 且距上次回落 ≥5s 时加成回落 5ms。**上调即时，下调每 5s 至多 10ms。**
 */
internal class MmBufTarget(
    private val udpMin: Int = 40, private val udpMax: Int = 120,
    private val tcpMin: Int = 80, private val tcpMax: Int = 200
) {
    var targetMs = udpMin; private set
    var boostMs = 0; private set
    private var lastUnder = -1L
    private var lastUnderAt = 0L
    private var lastDecayAt = 0L
    private var lastDownAt = 0L

    /** 自适应基线（不含欠载 boost）：抖动换算 + RTT 补偿。 */
    fun base(jitterMs: Float, tcp: Boolean, rttMs: Int): Int =
        if (tcp) (3f * jitterMs + rttMs.coerceIn(0, 400)).toInt().coerceIn(tcpMin, tcpMax)
        else (30 + 2.5f * jitterMs).toInt().coerceIn(udpMin, udpMax)

    /** 返回新目标ms。 */
    fun update(jitterMs: Float, tcp: Boolean, rttMs: Int, underruns: Long, nowMs: Long): Int {
        if (lastUnder < 0L) { lastUnder = underruns; lastUnderAt = nowMs; lastDecayAt = nowMs; lastDownAt = nowMs }
        if (underruns > lastUnder) {
            // Example: the counter rises by 6 while boost is 70, giving min(6,4)*15=60; 70+60 is
            // then capped to 80.
            boostMs = (boostMs + (underruns - lastUnder).toInt().coerceAtMost(4) * 15).coerceAtMost(80)
            lastUnder = underruns; lastUnderAt = nowMs; lastDecayAt = nowMs
        } else if (boostMs > 0 && nowMs - lastUnderAt > 20_000 && nowMs - lastDecayAt >= 5_000) {
            boostMs = (boostMs - 5).coerceAtLeast(0); lastDecayAt = nowMs
        }
        val desired = (base(jitterMs, tcp, rttMs) + boostMs).coerceAtMost(if (tcp) tcpMax + 40 else udpMax + 60)
        targetMs = when {
            desired >= targetMs -> { lastDownAt = nowMs; desired }   // 上调即时
            // lastDownAt is also refreshed whenever desired is not lower, so a fall from 120 to a
            // desired 90 goes to 110 after 5 s, then to 100.
            nowMs - lastDownAt >= 5_000 -> { lastDownAt = nowMs; maxOf(desired, targetMs - 10) }
            else -> targetMs
        }
        return targetMs
    }
}
