/*
 * Classifies the newest samples of a float PCM buffer against a dB threshold as speech, a short
 * burst, a hangover tail or quiet. inspect takes the louder of two energy views, pairs of adjacent
 * fiveMs blocks and four-block windows, and stores it in peakDb. Between calls, remaining is the
 * only state that decides the outcome.
 */
package com.ixvirel.calredor

import kotlin.math.log10

class RvcSpeechGate(
    private val fiveMs: Int,
    private val tailBlocks: Int,
) {
    enum class Decision { ACTIVE, SHORT, TAIL, QUIET }

    private var remaining = 0

    init {
        require(fiveMs > 0 && tailBlocks >= 0)
    }

    var peakDb = -120f
        private set

    fun inspect(pcm: FloatArray, samples: Int, thresholdDb: Float): Decision {
        // offset marks the first new sample; when samples equals pcm.size, previousLength is 0 and
        // the first block gets no pair window.
        require(samples in 1..pcm.size)
        var offset = pcm.size - samples
        var previousLength = minOf(fiveMs, offset)
        // Energy of the block right before the new samples, so the first boundary window spans both.
        var limitEnergy = 0.0
        repeat(previousLength) { limitEnergy += (pcm[offset - previousLength + it] * pcm[offset - previousLength + it]).toDouble() }
        var boundarySquare = 0.0
        var longEnergy = 0.0
        var longestSquare = 0.0
        var longFrames = 0
        while (offset < pcm.size) {
            val length = minOf(fiveMs, pcm.size - offset)
            val end = offset + length
            var energy = 0.0
            for (i in offset until end) energy += (pcm[i] * pcm[i]).toDouble()
            if (previousLength > 0) {
                boundarySquare = maxOf(boundarySquare, (limitEnergy + energy) / (previousLength + length))
            }
            longEnergy += energy
            longFrames += length
            // Long windows span four short blocks, or whatever is left at the end.
            if (longFrames == fiveMs shl 2 || end == pcm.size) {
                // With fiveMs 80 and 100 new samples, blocks of 80 and 20 close one long window of
                // 100 at the end.
                longestSquare = maxOf(longestSquare, longEnergy / longFrames)
                longEnergy = 0.0
                longFrames = 0
            }
            limitEnergy = energy
            previousLength = length
            offset = end
        }
        // The 1e-12 floor keeps log10 finite, so an all-zero buffer reads -120 dB.
        peakDb = (log10(maxOf(boundarySquare, longestSquare) + 1.0e-12) * 10.0).toFloat()
        if (peakDb >= thresholdDb) {
            remaining = tailBlocks
            val voiceDb = (10.0 * log10(longestSquare + 1.0e-12)).toFloat()
            // A spike that lifts only a pair window yields SHORT, and either result rearms the
            // tail.
            return if (voiceDb >= thresholdDb) Decision.ACTIVE else Decision.SHORT
        }
        // With tailBlocks 2, the next two quiet calls return TAIL and the third returns QUIET.
        if (remaining == 0) return Decision.QUIET
        remaining--
        return Decision.TAIL
    }

    fun reset() { remaining = 0 }
}
