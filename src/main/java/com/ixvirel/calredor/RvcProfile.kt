package com.ixvirel.calredor

import calredor.core.CpuPolicy

/**
 * Saved RVC settings. [model] is an `.onnx` file name.
 *
 * [startupHoldMs] is the remembered warm-hold window in ms; null = none yet.
 */
data class RvcProfile(
  val model: String,
  val blockMs: Int,
  val backend: String,
  val featThreads: Int,
  val synThreads: Int,
  val serial: Boolean,
  val placement: CpuPolicy,
  val startupHoldMs: Int? = null,
) {
  init {
    // Only letters, digits, '_' and '-' are allowed, so the name can never contain the '|' that
    // encode() joins on.
    require(Regex("[A-Za-z0-9_-]+\\.onnx").matches(model))
    // blockMs is limited to 250, 300 or 500, which also caps startupHoldMs.
    require(blockMs in listOf(250, 300, 500) && backend in listOf("ORT", "NEON"))
    require(featThreads in 1..8 && synThreads in 1..8)
    // hold window: at least 20 ms, shorter than the block, in steps of 10 ms
    startupHoldMs?.let { require(it in 20 until blockMs && it % 10 == 0) }
  }

  fun label(): String =
    "$model ${blockMs}ms $backend $featThreads/$synThreads " +
      "${if (serial) "serial" else "parallel"} $placement"

  /** persistence form: fields joined by '|', startupHoldMs left out when null */
  internal fun encode(): String =
    listOfNotNull(
      model,
      blockMs,
      backend,
      featThreads,
      synThreads,
      serial,
      placement.name,
      startupHoldMs,
    ).joinToString("|")
}
