/*
 * Inspects the end of a PCM buffer: one helper tests for exact zeros, the other formats the RMS
 * and peak levels of an emitted 16-bit tail beside its float input as one log string.
 */
@file:JvmName("RvcSpeechGateKt")

package com.ixvirel.calredor

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt

fun hasZeroTail(input: FloatArray, samples: Int, overlap: Int): Boolean {
    require(samples > 0 && overlap >= 0 && input.size - samples - overlap >= 0)
    return ((input.size - samples - overlap) until input.size)
        .all { input[it] == 0f }
}

fun tailPcmLevels(input: FloatArray, emitted: ShortArray, overlap: Int): String {
    require(overlap >= 0 && overlap < emitted.size && input.size >= emitted.size + overlap)
    // emitted[index] pairs with input[converted + index], so the input's last overlap samples are
    // left out; the first overlap emitted values feed only the overlap peak.
    val converted = input.size - emitted.size - overlap
    var outEnergy = 0L
    var inEnergy = 0.0
    var outPeak = 0
    var overlapPeak = 0
    for (index in 0 until overlap) overlapPeak = maxOf(overlapPeak, abs(emitted[index].toInt()))
    for (index in overlap until emitted.size) {
        val value = emitted[index]
        outPeak = maxOf(outPeak, abs(value.toInt()))
        outEnergy += value.toLong() * value
        inEnergy += input[converted + index].toDouble() * input[converted + index]
    }
    return "tailFreshSamples=${emitted.size - overlap} " +
        "tailInRmsDbfs=${pcmLevelsDb(inEnergy / (emitted.size - overlap))} " +
        "tailOutRmsDbfs=${pcmLevelsDb(outEnergy / ((emitted.size - overlap) * 32768.0 * 32768.0))} " +
        "tailOutPeakDbfs=${peakDb(outPeak)} " +
        "tailOverlapPeakDbfs=${peakDb(overlapPeak)}"
}

private fun pcmLevelsDb(value: Double): Int = (10.0 * log10(maxOf(1e-12, value))).roundToInt()

/**
 * A peak of 16384 gives 0.25 of full scale squared, -6.02 dB, printed as -6; the 1e-12 floor
 * prints silence as -120.
 */
private fun peakDb(value: Int): Int = pcmLevelsDb(value.toDouble() * value / (32768.0 * 32768.0))
