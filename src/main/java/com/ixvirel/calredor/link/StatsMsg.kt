package com.ixvirel.calredor.link

/** 链路统计：RTT、抖动、丢包率与延迟。 */
class StatsMsg(val rttMs: Int, val jitterMs: Float, val packetLoss: Float, val latencyMs: Int)
