package com.ixvirel.calredor.link

import java.util.ArrayDeque

/**
 * Tracks request marks (kind 0) through capture, block processing and sending, and
 * turns each into an observation mark (kind 1) carrying the collected timestamps:
 *  - onReq registers a request mark with its request time; tRecv is taken from the
 *    first recorded input block whose end position lies past the mark position.
 *  - onIn records every captured input block (end position → capture time) and
 *    fills tRecv for pending marks that the block has passed.
 *  - onBlock assigns block start/end times, the gated flag and an output
 *    watermark position to pending marks whose position falls inside the block.
 *  - onSent releases marks whose output position is at-or-before the consumed
 *    watermark, or that are older than 5 s, with endPos shifted back from the tx
 *    end position by the not-yet-consumed amount (at most 480).
 */
class MmVcNodeTiming(private val now: () -> Long = { System.currentTimeMillis() }) {
    private val pend = ArrayList<PendingMark>()
    // completed input blocks: endPos → local capture time (bounded to 600 entries)
    private val inRing = ArrayDeque<LongArray>()

    @Synchronized fun reset() { pend.clear(); inRing.clear() }

    @Synchronized fun onReq(m: MmVcMark, t2: Long) {
        if (m.kind != 0) return
        val p = PendingMark(m, t2)
        // Positions are compared as unsigned 32-bit values so wrapped negative Ints still order
        // correctly.
        val mpos = m.pos.toLong() and 0xFFFFFFFFL
        // inRing is in arrival order, so this picks the earliest block that ended past the mark,
        // covering input captured before the request arrived.
        for (rb in inRing) if (rb[0] > mpos) { p.tRecv = rb[1]; break }
        pend.add(p)
        // The oldest pending mark is dropped without ever being reported.
        if (pend.size > 60) pend.removeAt(0)   // keep at most 60 pending marks
    }

    @Synchronized fun onIn(endPos: Int, t: Long) {
        val ep = endPos.toLong() and 0xFFFFFFFFL
        inRing.addLast(longArrayOf(ep, t)); while (inRing.size > 600) inRing.removeFirst()
        // tRecv of 0 means unset, so only the first block to pass the mark sets it.
        for (p in pend) if (p.tRecv == 0L && (p.mark.pos.toLong() and 0xFFFFFFFFL) < ep) p.tRecv = t
    }

    @Synchronized fun onBlock(inStart: Long, inEnd: Long, t0: Long, t1: Long,
                              gated: Boolean, outStartW: Long) {
        // outW below 0 marks an unassigned mark; the first block that contains it wins.
        for (p in pend) if (p.outW < 0) {
            val mpos = p.mark.pos.toLong() and 0xFFFFFFFFL
            if (inStart <= mpos && mpos < inEnd) {
                p.blockStart = t0; p.blockEnd = t1; p.gated = gated
                // Example: inStart 1000, mark at 1240, outStartW 5000 gives outW 5240.
                p.outW = outStartW + (mpos - inStart)
            }
        }
    }

    /** Returns marks to persist + report for this dispatch. `consumedW` is the engine's
     *  total-produced watermark, `txEndPos` the tx packet's position field.
     *  A mark is released once its out-position is at-or-before the watermark, or
     *  after a 5 s timeout. flags: bit0 gated, bit1 the mark's block was never seen. */
    @Synchronized fun onSent(consumedW: Long, txEndPos: Int): List<MmVcMark> {
        if (pend.isEmpty()) return emptyList()
        val now = now()
        val out = ArrayList<MmVcMark>()
        var i = 0
        while (i < pend.size) {
            val p = pend[i]
            val timeout = now - p.reqTime > 5000
            // An outW of -1 never falls in range, so marks whose block was never seen leave only
            // by timeout.
            val consumed = p.outW in 0L..consumedW
            if (consumed || timeout) {
                // i is not advanced because the next mark shifts into slot i.
                pend.removeAt(i)
                // distance still unconsumed behind the watermark, clamped to 0..480
                val shift = (consumedW - p.outW).coerceIn(0L, 480L).toInt()
                val tRecv = if (p.tRecv > 0) p.tRecv else p.reqTime
                out.add(p.mark.copy(
                    kind = 1,
                    t2 = p.reqTime,
                    tRecv = tRecv,
                    // unset block times fall back to tRecv
                    tInfer0 = p.blockStart.takeIf { it > 0 } ?: tRecv,
                    tInfer1 = p.blockEnd.takeIf { it > 0 } ?: tRecv,
                    tSend = now,
                    t3 = this.now(),
                    outPos = txEndPos - shift,
                    flags = (if (p.gated) 1 else 0) or (if (p.outW < 0) 2 else 0)))
            } else { i++ }
        }
        return out
    }

    private class PendingMark(val mark: MmVcMark, val reqTime: Long) {
        var tRecv = 0L
        var blockStart = 0L
        var blockEnd = 0L
        var gated = false
        var outW = -1L   // watermark projection of this mark; -1 until its block is seen
    }
}
