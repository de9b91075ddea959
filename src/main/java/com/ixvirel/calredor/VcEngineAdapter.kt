/*
 * Bridges LiveRvc to a link channel: feed queues incoming PCM chunks tagged with their source end
 * position, and the engine's pull drains them under the inq lock. Every pull records the running
 * pulled count against the source position of its last sample in pullMap. reqOf then maps engine
 * sample positions reported by blockTrace back to source positions for onBlock. start must run
 * before feed queues anything, and stop detaches the callbacks and frees the engine.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.link.LinkHub
import com.ixvirel.calredor.link.MmVcVp
import java.util.ArrayDeque

/** 把 LiveRvc 接成线路通道的变声引擎：对方的音频经 feed 喂进来，变声结果交给 start 传入的 out。 */
internal class VcEngineAdapter(
    override val voice: String,
    private val rvc: LiveRvc,
    private val state: UiState,
    private val model: MainViewModel,
) : LinkHub.VcEngine {
    /**
     * inq holds queued chunks and inqPos holds each chunk's source end position at the same index;
     * inN is their total sample count.
     */
    private val inq = ArrayDeque<ShortArray>()
    private val inqPos = ArrayDeque<Int>()
    private var inN = 0
    private var pulled = 0L
    @Volatile private var pushed = 0L
    /**
     * Each entry is [pulled total after a pull, source position of that pull's last sample],
     * capped at 400 entries.
     */
    private val pullMap = ArrayDeque<LongArray>()
    @Volatile private var blk = 300
    @Volatile private var started = false

    override var onBlock: ((Long, Long, Long, Long, Boolean, Long) -> Unit)? = null
    override val blockMs: Int get() = blk
    override val lagMs: Int get() = rvc.lagMs.toInt()

    /** 按引擎已拉取的样本位置，查回对应的来路位置；查不到返回 null。 */
    private fun reqOf(posFeed: Long): Long? = synchronized(inq) {
        // Takes the first pull ending at or after posFeed and counts back linearly, e.g. entry
        // [1000, 5000] with posFeed 990 gives 4990.
        for (m in pullMap) if (m[0] >= posFeed) return m[1] - (m[0] - posFeed)
        null
    }

    @Volatile private var lastPushStart = 0L

    override fun start(onStage: (String) -> Unit, out: (ShortArray) -> Unit) {
        rvc.onConfig = { s -> blk = s }
        rvc.io = object : LiveRvc.Io {
            override fun pull(max: Int): ShortArray = synchronized(inq) {
                if (inN == 0) return ShortArray(0)
                val out = ShortArray(minOf(max, inN))
                var w = 0; var srcEnd = 0L
                while (w < out.size) {
                    val c = inq.peekFirst() ?: break
                    val pos = inqPos.peekFirst() ?: 0
                    val take = minOf(c.size, out.size - w)
                    c.copyInto(out, w, 0, take); w += take
                    // The end position is read as unsigned 32-bit; e.g. a 480-sample chunk ending
                    // at 10000 with 200 taken gives 9720.
                    srcEnd = (pos.toLong() and 0xFFFFFFFFL) - (c.size - take)   // 最后拷出来的样本对应的来路位置
                    if (take == c.size) { inq.removeFirst(); inqPos.removeFirst() }
                    else { val rest = c.copyOfRange(take, c.size); inq.removeFirst(); inq.addFirst(rest) }
                }
                inN -= w; pulled += w
                pullMap.addLast(longArrayOf(pulled, srcEnd))
                while (pullMap.size > 400) pullMap.removeFirst()
                if (w != out.size) out.copyOf(w) else out
            }
            override fun push(pcm: ShortArray) {
                lastPushStart = pushed; pushed += pcm.size
                out(pcm)
            }
        }
        rvc.blockTrace = { pResGot, pushAt, _, procMs, tExit, truncated ->
            val r0 = reqOf(pResGot - pushAt)
            val r1 = reqOf(pResGot)
            if (r0 != null && r1 != null) {
                val nowM = System.currentTimeMillis()
                val nowN = System.nanoTime()
                // Turns a nanoTime stamp into wall-clock milliseconds by subtracting the time
                // elapsed since it.
                val t1Ms = nowM - (nowN - procMs) / 1_000_000L
                val t2Ms = nowM - (nowN - tExit) / 1_000_000L
                onBlock?.invoke(r0, r1, t1Ms, t2Ms, truncated, lastPushStart)
            }
        }

        rvc.load(onStage)
        // Overrides any value onConfig reported during load; later onConfig calls still update it.
        blk = rvc.BLOCK * 10
        // Drops leftovers from an earlier session so pull and reqOf start from zero.
        synchronized(inq) { inq.clear(); inqPos.clear(); inN = 0; pullMap.clear(); pulled = 0 }
        started = true
        rvc.start()
        L.i("传音：为对方变声 引擎开始：音色 $voice 档位 ${state.aiTier} 块 ${blk}ms ${rvc.benchSummary}")
    }
    override fun feed(pcm: ShortArray, endPos: Int) { if (started) synchronized(inq) {
        inq.addLast(pcm.copyOf()); inqPos.addLast(endPos); inN += pcm.size
        // Keeps at most 48000 queued samples by dropping the oldest whole chunks.
        val cap = 48000; while (inN > cap) { inN -= inq.removeFirst().size; inqPos.removeFirst() }
    } }
    /**
     * started is cleared first so feed stops queuing, and each runCatching lets release run even
     * if stop throws.
     */
    override fun stop() { started = false; rvc.blockTrace = null; runCatching { rvc.stop() }; runCatching { rvc.release() } }

    /** 设置降噪、静音门限和声纹门限，返回当前设置的说明文字。 */
    override fun configure(denoise: Boolean, gateOn: Boolean, vp: MmVcVp?): String {
        rvc.denoiseIn = denoise
        // The gate is held within -80 to -40 dB, e.g. -30 becomes -40; off means -80.
        rvc.gateDb = if (gateOn) state.aiGate.coerceIn(-80f, -40f) else -80f
        // The voiceprint is used only with a peer embedding of the expected size and a downloaded
        // model; otherwise the threshold falls back to 0.35.
        val apply = vp != null && vp.emb.size == SpeakerEmbedder.DIM && Voiceprint.modelReady(model.ctx)
        rvc.voiceprint(apply, vp?.thr ?: 0.35f, if (apply) vp!!.emb else null)
        val dn = if (denoise) "开" else "关"
        val gt = if (gateOn) "${"%.0f".format(rvc.gateDb)} dB（静音块不推理，直接回静音）"
                 else "关（每块都推理）"
        val vpNote = when {
            vp == null -> "声纹门限 关（对方没开或本机关了「用对方的声纹」）"
            !Voiceprint.modelReady(model.ctx) -> "声纹门限 跳过（本机没下载声纹模型）"
            vp.emb.size != SpeakerEmbedder.DIM -> "声纹门限 跳过（声纹维度 ${vp.emb.size} 不符）"
            else -> "声纹门限 用对方声纹，阈值 ${"%.2f".format(vp.thr)}"
        }
        return "降噪 $dn · 静音门限 $gt · $vpNote"
    }
}
