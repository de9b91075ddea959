package com.ixvirel.calredor.inject

import kotlin.math.pow

/**
 * Software AGC applied in place to 16-bit blocks.
 *
 * The gain rides toward [targetDb] from a tracked voice peak. A block counts as voice when it
 * is louder than both the absolute [gateDb] and a running noise floor + 10 dB; other blocks
 * get an extra attenuation that holds the net gain at most 6 dB. [start] resets the state for
 * a new session; [stop] turns processing into a passthrough.
 */
class SoftAgc {
  @Volatile var enabled = false
    private set
  private var gainDb = 0f
  var maxGainDb = 30f                           // gain ceiling
  var targetDb = -32f                           // level the gain aims for
  private set
  var gateDb = -80f                             // absolute voice gate
  // Running noise floor: follows a drop at once, rises 0.02 dB per block.
  private var floorDb = -90f
  // Attenuation offset on top of gainDb: 0 during voice, negative while gated.
  private var gateAttDb = 0f
  // Last applied linear multiplier; each block ramps from it to the new one.
  private var lastLin = 1f
  // Last block's raw level, measured whether or not the AGC is enabled.
  var lastRawDb = -120f
    private set
  // Max raw level since the last takeSecPeak().
  private var secPeak = -200f

  fun start(refDb: Float, initGainDb: Float) {
    // The target is always kept within -45..-20 dB.
    targetDb = refDb.coerceIn(-45f, -20f)
    gainDb = initGainDb.coerceIn(0f, maxGainDb)
    floorDb = -90f
    // The peak is seeded so that targetDb - peakDb equals the starting gain; the first blocks then
    // hold that gain instead of jumping.
    peakDb = targetDb - gainDb
    gateAttDb = 0f
    // Ramping starts from the start gain rather than from unity.
    lastLin = dbToLin(gainDb)
    enabled = true
  }
  private var peakDb = -90f    // reset at start
  fun stop() { enabled = false; gainDb = 0f; gateAttDb = 0f; lastLin = 1f }  // stop = true passthrough

  /** Current gain in dB (for debug telemetry). */
  fun gainNowDb(): Float = if (enabled) gainDb + gateAttDb else 0f

  /** Max raw block level since the last call (reset on read). */
  fun takeSecPeak(): Float {
    val p = secPeak
    secPeak = -200f
    return p
  }

  // Int16, in place.
  fun process(buf: ShortArray, n: Int) {
    if (n <= 0) return
    var sum = 0.0
    for (j in 0 until n) { val f = buf[j] / 32768.0; sum += f * f }
    // Mean-square level of the samples normalized to full scale. The 1e-12 keeps an all-zero block
    // finite at -120 dB.
    val levelDb = (10.0 * Math.log10(sum / n + 1e-12)).toFloat()
    lastRawDb = levelDb
    if (levelDb > secPeak) secPeak = levelDb
    // Level and peak are tracked even while disabled.
    if (!enabled) return

    floorDb = if (levelDb < floorDb) levelDb else minOf(floorDb + 0.02f, levelDb)
    // +10 dB over the noise floor is speech; like noise is not.
    val isVoice = levelDb > maxOf(gateDb, floorDb + 10f)
    if (isVoice) {
      // Voice peak: fast rise, 0.03 dB per block fall.
      peakDb = if (levelDb > peakDb) peakDb + (levelDb - peakDb) * 0.3f
               else maxOf(levelDb, peakDb - 0.03f)
    }
    // With targetDb -32 and peakDb -50, the target gain is 18 dB, clamped to 0..maxGainDb.
    val targetGain = (targetDb - peakDb).coerceIn(0f, maxGainDb)
    gainDb = if (targetGain < gainDb)
      maxOf(targetGain, gainDb - 1f)   // duck: fast
    else minOf(targetGain, gainDb + 0.1f)  // rise: gradual
    // Gated blocks are pulled down to a net 6 dB: 3 dB per block back up, 0.3 dB per block down.
    val gateTarget = if (isVoice) 0f else -(gainDb - 6f).coerceAtLeast(0f)
    gateAttDb = if (gateTarget > gateAttDb) minOf(gateTarget, gateAttDb + 3f)
                else maxOf(gateTarget, gateAttDb - 0.3f)

    // Apply the net of base gain + gate attenuation as one linear multiplier, ramped across
    // the block.
    val targetLin = dbToLin(gainDb + gateAttDb)
    val from = lastLin
    for (j in 0 until n) {
      // The multiplier reaches targetLin exactly on the last sample, so no gain step falls at a
      // block edge.
      val g = from + (targetLin - from) * (j + 1) / n
      val f = buf[j] / 32768.0f * g
      // Soft clip above 0.9 of full scale.
      val a = kotlin.math.abs(f)
      // Magnitudes above 0.9 follow 0.9 + 0.1·tanh, so output stays under full scale.
      val lim = if (a > 0.9f) (if (f > 0f) 1f else -1f) * (0.9f + 0.1f * kotlin.math.tanh((a - 0.9f) / 0.1f)) else f
      buf[j] = (lim * 32767f).toInt().coerceIn(-32768, 32767).toShort()
    }
    lastLin = targetLin
  }

  private fun dbToLin(db: Float): Float = 10.0.pow(db / 20.0).toFloat()
}
