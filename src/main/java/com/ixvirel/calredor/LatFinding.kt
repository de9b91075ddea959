/*
 * Pairs one diagnostic item with its level and its supporting reasons.
 */
package com.ixvirel.calredor

data class LatFinding(val item: LatItem, val level: LatLevel, val reasons: List<LatReason>)
