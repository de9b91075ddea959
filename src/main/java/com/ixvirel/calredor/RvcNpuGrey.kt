package com.ixvirel.calredor

// 灰区判决，纯函数。灰区 = SNR 半开区间 [LOW_DB, HIGH_DB)；SNR 为 NaN 时不算灰区。
object RvcNpuGrey {
  /** SNR 灰带半开区间 [LOW_DB, HIGH_DB) dB */
  const val LOW_DB = 15.0 // 灰带下界（含）
  const val HIGH_DB = 20.0 // 灰带上界（不含）

  /** 并行档 NEON 帧成本上限 = block 预算 × 750‰ */
  const val NEON_PARALLEL_PERMILLE = 750

  /** 串行档 feat + NEON 帧成本上限 = block 预算 × 900‰ */
  const val NEON_SERIAL_PERMILLE = 900

  /** NOT_GREY = SNR 不在灰区；NEON = 灰区且 NEON 跟得上；ORT = 灰区但 NEON 跟不上或未测 */
  enum class Choice { NOT_GREY, NEON, ORT }

  /** SNR 在灰带内？null 或 NaN ⇒ false */
  fun grey(snr: Double?): Boolean = snr != null && !snr.isNaN() && snr >= LOW_DB && snr < HIGH_DB

  /** 该档 NEON 帧成本是否在预算内。null/非正 = 未测，视为跟不上。
   *  serial 档把 featMs 一并计入，按 NEON_SERIAL_PERMILLE 判；
   *  parallel 档只看 neonMs，按 NEON_PARALLEL_PERMILLE 判。 */
  fun keepsUp(neonMs: Long?, featMs: Long, blockMs: Int, serial: Boolean): Boolean {
    // Unmeasured NEON cost, or a block of zero or less, never counts as keeping up, so a grey SNR
    // falls to ORT.
    if (neonMs == null || neonMs <= 0L || blockMs <= 0) return false
    // With blockMs 300, serial allows feat + NEON up to 270 ms, and parallel allows NEON alone up
    // to 225 ms.
    if (serial) return (featMs + neonMs) * 1000L <= blockMs.toLong() * NEON_SERIAL_PERMILLE
    return neonMs * 1000L <= blockMs.toLong() * NEON_PARALLEL_PERMILLE
  }

  /** 落点判决：非灰 → NOT_GREY；灰且跟得上 → NEON；否则 → ORT */
  fun choose(snr: Double?, neonMs: Long?, featMs: Long, blockMs: Int, serial: Boolean): Choice =
    when {
      // Outside the grey band, timings are not consulted at all.
      !grey(snr) -> Choice.NOT_GREY
      keepsUp(neonMs, featMs, blockMs, serial) -> Choice.NEON
      else -> Choice.ORT
    }
}
