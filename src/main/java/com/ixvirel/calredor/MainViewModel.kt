package com.ixvirel.calredor

// 输入增益范围常量（dB）：[-24, +24]。
const val GAIN_MIN = -24f
/**
 * Symmetric limits, so 0 dB sits at the midpoint.
 */
const val GAIN_MAX = 24f
