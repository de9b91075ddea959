/*
 * Diagnostic categories; each is reported through a LatFinding with a LatLevel.
 */
package com.ixvirel.calredor

enum class LatItem { CHIP, THERMAL, POWER, MEMORY, CPU, RUNTIME, OUTPUT, BACKGROUND }
