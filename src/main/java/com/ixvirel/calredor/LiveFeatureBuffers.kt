package com.ixvirel.calredor

import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min

internal fun FloatBuffer.takeCopiedFloats(): FloatArray =
    if (hasArray() && arrayOffset() == 0 && position() == 0 && remaining() == array().size) {
        array()
    } else {
        FloatArray(remaining()).also { get(it) }
    }

/**
 * Packs `frames` rows of `width` floats. Output frame t takes source frame
 * `(max(0, 2 * n - frames) + t) / 2` (n = number of source frames), clamped to the
 * last one. Rows come from `flat`, or from `retrieved` when given.
 */
internal fun packHubertPhone(
    flat: FloatArray,
    channels: Int,
    frames: Int,
    width: Int,
    retrieved: Array<FloatArray>? = null,
): FloatArray {
    require(channels > 0 && flat.isNotEmpty() && flat.size % channels == 0)
    val hubertFrames = flat.size / channels
    if (retrieved != null) require(retrieved.size == hubertFrames)
    val out = FloatArray(frames * width)
    // Each source frame fills two output frames, keeping the latest ones. For example, with 50
    // source frames and frames 80, base is 20, t 0 takes frame 10 and t 79 takes frame 49.
    val base = max(0, 2 * hubertFrames - frames)
    for (t in 0 until frames) {
        val src = min((base + t) / 2, hubertFrames - 1)
        if (retrieved == null) {
            // Rows wider than width are cut. Narrower rows leave zeros.
            System.arraycopy(flat, src * channels, out, t * width, min(channels, width))
        } else {
            val row = retrieved[src]
            System.arraycopy(row, 0, out, t * width, min(row.size, width))
        }
    }
    return out
}
