package com.ixvirel.calredor

/** 输出线路分类：应用经由哪条链路出声。 */
enum class LatOutput { WIRED, SPEAKER, BT_A2DP, BT_LE, BT_SCO, USB, UNKNOWN }
