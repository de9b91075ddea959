package com.ixvirel.calredor.inject

import com.ixvirel.calredor.RvcBacklog

/**
 * Thread-safe short-sample ring buffer; every mutating call is synchronized under one monitor.
 *
 * [overwrittenSamples] counts the samples dropped when a write exceeds free space,
 * so a backlog overflow stays visible instead of a silent head-drop.
 */
class ShortRing(cap: Int) {
    /**
     * The size is fixed here and must be positive, because every index wraps with `% buf.size`.
     */
    private val buf = ShortArray(kotlin.run { require(cap > 0); cap })
    private var readIndex = 0
    private var sampleCount = 0

    /** Samples queued since the last [clear]. */
    @Volatile var writtenSamples = 0L
        private set
    /**
     * Samples lost because a [write] exceeded free space: the oldest queued samples, and the
     * earliest incoming ones when a single write is larger than the whole ring.
     *
     * [trimmedSamples] counts samples dropped on purpose instead: [trimTo], [trimSilentPrefix],
     * [trimQuietPrefix], [spliceOut] and [compressSilence].
     */
    @Volatile var overwrittenSamples = 0L
        private set
    @Volatile var trimmedSamples = 0L
        private set

    val capacity: Int get() = buf.size

    data class Stats(val queued: Int, val written: Long, val overwritten: Long, val trimmed: Long)

    /**
     * Taking one snapshot under the lock keeps the queued count and the three counters consistent
     * with each other; reading the volatile fields one by one does not.
     */
    @Synchronized fun stats() = Stats(sampleCount, writtenSamples, overwrittenSamples, trimmedSamples)

    @Synchronized fun size() = sampleCount

    /**
     * Credit for a silence-paced block: when at least one full [block] was captured and the ring
     * has room for it, the readable samples (excluding [pendingReads]) beyond one block, capped
     * at one block. Otherwise 0.
     */
    @Synchronized
    fun silencePaceCredit(captured: Int, block: Int, pendingReads: Int = 0): Int {
        // Samples already promised to pending reads don't count, and the count floors at 0. With
        // block 480, 1200 queued and no pending reads, the credit is min(1200 - 480, 480) = 480;
        // with 700 queued it is 220.
        val readable = (sampleCount - pendingReads).coerceAtLeast(0)
        return if (block > 0 && captured >= block && capacity - sampleCount >= block) {
            (readable - block).coerceIn(0, block)
        } else {
            0
        }
    }

    @Synchronized fun clear() {
        readIndex = 0
        sampleCount = 0
        // The counters reset too, so [stats] always covers the time since the last clear.
        writtenSamples = 0L
        overwrittenSamples = 0L
        trimmedSamples = 0L
    }

    // Keeps the newest samples when the write does not fit into the free space.
    @Synchronized fun write(src: ShortArray, off: Int, len: Int) {
        require(off in 0..src.size && len in 0..(src.size - off))
        // Example with cap 8: 6 queued plus a write of 5 keeps 3 old samples (dropOld 3). A write
        // of 10 keeps the last 8 incoming samples (dropOld 6, dropNew 2), so overwritten grows by
        // 8.
        val keep = minOf(len, buf.size)
        val oldKept = minOf(sampleCount, buf.size - keep)
        val dropOld = sampleCount - oldKept
        val dropNew = len - keep
        if (dropOld > 0 || dropNew > 0) overwrittenSamples += dropOld.toLong() + dropNew
        // The read cursor must skip the dropped old samples before the write position is derived
        // from it.
        readIndex = (readIndex + dropOld) % buf.size
        var w = (readIndex + oldKept) % buf.size
        // A write longer than the ring keeps only its tail, so the source offset skips the
        // earliest dropNew samples.
        val o = off + dropNew
        val first = minOf(keep, buf.size - w)
        System.arraycopy(src, o, buf, w, first)
        // This second copy covers the wrapped part and is zero-length when the data does not wrap.
        System.arraycopy(src, o + first, buf, 0, keep - first)
        sampleCount = oldKept + keep
        // The whole len is counted here, including the samples that were dropped at once.
        writtenSamples += len.toLong()
    }

    @Synchronized fun read(dst: ShortArray, off: Int, len: Int): Int {
        require(off in 0..dst.size && len in 0..(dst.size - off))
        // Returns fewer than len when less is queued, and 0 on an empty ring.
        val n = minOf(len, sampleCount)
        val first = minOf(n, buf.size - readIndex)
        System.arraycopy(buf, readIndex, dst, off, first)
        System.arraycopy(buf, 0, dst, off + first, n - first)
        readIndex = (readIndex + n) % buf.size
        sampleCount -= n
        return n
    }

    /**
     * Cap the backlog at [keep] by dropping the oldest samples without copying. [maxDrop] bounds
     * how much a single call may drop.
     */
    @Synchronized fun trimTo(keep: Int, maxDrop: Int = Int.MAX_VALUE): Int {
        require(keep >= 0 && maxDrop >= 0)
        // When the backlog is already at or below keep, drop is 0 and nothing moves.
        val drop = (sampleCount - keep).coerceIn(0, maxDrop)
        readIndex = (readIndex + drop) % buf.size
        sampleCount -= drop
        trimmedSamples += drop.toLong()
        return drop
    }

    /**
     * Discard leading samples that are exactly zero, at most [maxDrop] of the samples above
     * [keep]. [retainZeros] zeros stay at the head; nothing is cut when fewer than [minDrop]
     * would go.
     */
    @Synchronized fun trimSilentPrefix(keep: Int, maxDrop: Int, minDrop: Int = 1, retainZeros: Int = 0): Int {
        require(keep >= 0 && maxDrop >= 0 && minDrop > 0 && retainZeros >= 0 && retainZeros <= keep)
        val excess = sampleCount - keep
        val limit = excess.coerceIn(0, maxDrop)
        if (limit < minDrop) return 0
        var leadingZeros = 0
        var pos = readIndex
        // The scan never leaves the queued data: limit + retainZeros <= sampleCount, because
        // retainZeros <= keep.
        while (leadingZeros < limit + retainZeros && buf[pos] == 0.toShort()) {
            leadingZeros++
            pos++
            if (pos == buf.size) pos = 0
        }
        // This can be negative when there are fewer zeros than retainZeros; it then fails the
        // minDrop test.
        val drop = leadingZeros - retainZeros
        return if (drop >= minDrop) trimTo(keep, drop) else 0
    }

    /**
     * Discard whole leading frames of [frame] samples in which no sample exceeds ±[peakMax],
     * at most [maxDrop] of the samples above [keep]. The walk stops at the first frame holding
     * a louder sample. Returns samples cut.
     */
    @Synchronized fun trimQuietPrefix(keep: Int, maxDrop: Int, frame: Int, peakMax: Int): Int {
        require(keep >= 0 && maxDrop >= 0 && frame > 0 && peakMax >= 0)
        val limit = (sampleCount - keep).coerceIn(0, maxDrop)
        var pos = readIndex
        var walked = 0
        while (walked + frame <= limit) {
            var loud = false
            repeat(frame) {
                val s = buf[pos]
                // The loop still steps through the whole frame after a loud sample, so pos stays
                // frame-aligned.
                if (s > peakMax || s < -peakMax) loud = true
                pos++
                if (pos == buf.size) pos = 0
            }
            // The loud frame and everything after it stay queued; only the quiet frames before it
            // are cut.
            if (loud) return if (walked != 0) trimTo(keep, walked) else 0
            walked += frame
        }
        return if (walked != 0) trimTo(keep, walked) else 0
    }

    /**
     * Excise [drop] samples that start [keepHead] samples from the read cursor, keeping the
     * head in front of them intact. A short fade-out/fade-in seam limits the click at the
     * splice. Refuses (returns 0) if the backlog can't spare [drop] while preserving
     * [keepHead]+[fade], or if [fade] exceeds [keepHead].
     */
    @Synchronized fun spliceOut(keepHead: Int, drop: Int, fade: Int): Int {
        require(keepHead >= 0 && drop >= 0 && fade >= 0)
        // The fade-in reaches fade samples past the cut, and the fade-out uses the last fade
        // samples of the head; both must exist.
        if (drop == 0 || sampleCount < keepHead + drop + fade || fade > keepHead) return 0
        val cap = buf.size
        // Seam fade: shape the splice ends toward zero over `fade` samples, then close the gap.
        for (i in 0 until fade) {
            val fi = (readIndex + keepHead - fade + i) % cap
            // Scales by (fade - i)/(fade + 1). With fade 3 that gives 3/4, 2/4, 1/4, which never
            // reaches exact zero.
            buf[fi] = ((buf[fi].toInt() * (fade - i)) / (fade + 1)).toShort()
            val bi = (readIndex + keepHead + drop + i) % cap
            // Mirror scaling on the far side of the cut: 1/4, 2/4, 3/4 for fade 3.
            buf[bi] = ((buf[bi].toInt() * (i + 1)) / (fade + 1)).toShort()
        }
        // Shift the prefix forward over the removed block (in place, backwards).
        for (j in keepHead - 1 downTo 0) {
            // Copying runs from the end because source and target overlap when drop < keepHead;
            // copying forwards would overwrite head samples before they are moved.
            buf[(readIndex + drop + j) % cap] = buf[(readIndex + j) % cap]
        }
        readIndex = (readIndex + drop) % cap
        sampleCount -= drop
        // Spliced-out audio counts as trimmed, like any other deliberate drop.
        trimmedSamples += drop.toLong()
        return drop
    }

    /**
     * Counterpart of [spliceOut] for many cuts at once: copies the backlog out, lets
     * [RvcBacklog.planSilence] pick the silent runs beyond [keepHead], applies the cuts with a
     * [fade] seam and copies the shortened audio back. Returns samples removed.
     */
    @Synchronized
    fun compressSilence(
        keepHead: Int, want: Int, frame: Int, thresholdDb: Float, minRun: Int, keep: Int, fade: Int,
    ): Int {
        require(keepHead >= 0 && want >= 0 && fade >= 0)
        if (want == 0 || sampleCount <= keepHead + minRun) return 0
        val cap = buf.size
        // The backlog is unwrapped into a linear array so the planning and cutting work on
        // contiguous audio.
        val copy = ShortArray(sampleCount)
        val first = minOf(sampleCount, cap - readIndex)
        System.arraycopy(buf, readIndex, copy, 0, first)
        System.arraycopy(buf, 0, copy, first, sampleCount - first)
        val cuts = RvcBacklog.planSilence(
            copy, keepHead, want, frame, thresholdDb, minRun, keep,
        )
        if (cuts.isEmpty()) return 0
        val cut = RvcBacklog.applyCuts(copy, cuts, fade)
        val freed = sampleCount - cut.size
        val w = minOf(cut.size, cap - readIndex)
        // The shortened audio is written back from the same read cursor, so the head keeps its
        // position.
        System.arraycopy(cut, 0, buf, readIndex, w)
        System.arraycopy(cut, w, buf, 0, cut.size - w)
        sampleCount = cut.size
        // Removed audio is counted with the trims, not as an overwrite.
        trimmedSamples += freed.toLong()
        return freed
    }
}

/** Read up to [maxSamples] samples, or nothing when [current] is false.
 *  [current] is evaluated under the ring's lock, together with the read. */
fun ShortRing.pullForSession(maxSamples: Int, current: () -> Boolean): ShortArray {
    // This is the same monitor as the @Synchronized members. It is reentrant, so size() and read()
    // nest inside it, and no write or clear can slip between the check and the read.
    synchronized(this) {
        if (!current()) return ShortArray(0)
        val out = ShortArray(minOf(maxSamples, size()))
        read(out, 0, out.size)
        return out
    }
}
