/*
 * Tracks per-call latency by pairing outgoing marks with server replies and with the moment the
 * client actually receives the matching returned audio. onSend throttles and records send times.
 * onReply estimates the clock offset, then either completes a sample or parks it in waiting. onRx
 * logs received positions and completes parked replies. Completed samples feed a time-trimmed
 * window that window, currentMs and summary read.
 */
package com.ixvirel.calredor.link

import java.util.ArrayDeque

/**
 * 每通话计时归并器。[onSend] 按节流产生标记并登记发送时刻；[onReply] 处理回包
 * （估算时钟差/往返）；[onRx] 记录已收到的回传位置。对每拍算
 * up/wait/infer/outBuf/down/total，滑动窗口算 p50/p95，并给出单值 [currentMs]。
 * 线程：除 @Volatile 标量 last/theta/thetaRtt 外全用 synchronized。
 */
class MmVcTiming(private val intervalMs: Long = 200, private val windowMs: Long = 10_000) {

    /**
     * 一拍的耗时分解。up=上行(tRecv-theta-t1)；wait=服务端凑块(tInfer0-tRecv)；
     * infer=服务端推理(tInfer1-tInfer0)；outBuf=服务端回传缓冲(tSend-tInfer1)；
     * down=下行(去时钟差)；total=上行起到下行收齐。
     */
    data class Sample(
        val up: Int, val wait: Int, val infer: Int, val outBuf: Int, val down: Int,
        val total: Int, val gated: Boolean, val atMs: Long,
    )

    private var nextId = 1
    private val sent = HashMap<Int, Long>()                 // id -> 客户端发送 t1
    private val waiting = ArrayList<Pair<MmVcMark, Long>>() // (回包, t4)，待该段声到（t4 存入防膨胀清理）
    private val rx = ArrayDeque<LongArray>()                 // [outPos, 客户端收到该回包的 t ms]
    private val off = ArrayDeque<LongArray>()                // [t4, rttMs, offMs]，滚动 ~30s（取时延最小估计定时钟差）
    private val win = ArrayDeque<Sample>()                  // 滑动窗口（windowMs）
    private var lastMarkMs = 0L
    var lost = 0L; private set

    @Volatile var last: Sample? = null; private set
    @Volatile var theta = 0L; private set                   // 钟差（ms，server=client+theta）
    @Volatile var thetaRtt = -1; private set

    @Synchronized
    fun reset() {
        sent.clear(); waiting.clear(); rx.clear(); off.clear(); win.clear()
        last = null; lastMarkMs = 0L
        // nextId 不重置
    }

    /** 发送端每推一拍调：节流 >= intervalMs 才塞珍珠；返回要注入的 [MmVcMark]（未拍则 null）。 */
    @Synchronized
    fun onSend(pos: Int, nowMs: Long): MmVcMark? {
        // After reset lastMarkMs is 0, so the first call marks whenever nowMs is at least
        // intervalMs; with 200 ms, calls at 1000, 1150 and 1210 mark at 1000 and 1210.
        if (nowMs - lastMarkMs < intervalMs) return null
        lastMarkMs = nowMs
        val id = nextId++
        sent[id] = nowMs
        // Ids only grow, so the smallest key is the oldest unanswered mark; dropping it caps sent
        // at 100 and counts one loss.
        if (sent.size > 100) {                       // 长期未回包（断档/异常）兜底防膨胀
            sent.minOfOrNull { it.key }?.let { sent.remove(it); lost++ }
        }
        return MmVcMark(kind = 0, id = id, t1 = nowMs, pos = pos)
    }

    /** 客户端每收到一段 Vision PCM 回包调：[endPos] = 该段末回传位置，[nowMs] = 收到时客户端钟。 */
    @Synchronized
    fun onRx(endPos: Int, nowMs: Long) {
        // The position is widened as unsigned 32-bit, matching how rxTime masks outPos; only the
        // newest 1000 receipts are kept.
        rx.addLast(longArrayOf(endPos.toLong() and 0xFFFFFFFFL, nowMs))
        while (rx.size > 1000) rx.removeFirst()
        if (waiting.isNotEmpty()) {
            val it = waiting.iterator()
            while (it.hasNext()) {
                val (m, mt4) = it.next()
                // Each parked reply is retried on every receipt; one still unmatched 5 s of client
                // time after its t4 is dropped as lost.
                val back = rxTime(m.outPos)
                if (back != null) { it.remove(); finish(m, mt4, back) }
                else if (nowMs - mt4 > 5_000) { it.remove(); lost++ }
            }
        }
    }

    private fun rxTime(outPos: Int): Long? {
        val p = outPos.toLong() and 0xFFFFFFFFL
        // The comparison is strict: with receipts (100, 5 ms) and (300, 9 ms), outPos 99 resolves
        // to 5 ms and outPos 100 to 9 ms.
        for (e in rx) if (e[0] > p) return e[1]      // 第一条覆盖该段位置的回包时刻
        return null
    }

    /** 收到一段 Vision 回包 [m]：描述符 + 收到时的客户端钟 [t4]。 */
    @Synchronized
    fun onReply(m: MmVcMark, t4: Long) {
        if (m.kind != 1 || sent.remove(m.id) == null) return   // 不是本机发的/已超时丢
        // The round trip excludes server hold time, and the offset is the two-way midpoint:
        // t1=1000, t2=1530, t3=1540, t4=1100 gives rtt 90 and offMs 485.
        val rtt = (t4 - m.t1 - (m.t3 - m.t2)).toInt()
        val offMs = ((m.t2 - m.t1) + (m.t3 - t4)) / 2
        off.addLast(longArrayOf(t4, rtt.toLong(), offMs))
        // Estimates more than 30 s older than this reply's t4 are dropped, so theta can follow
        // drift.
        while (off.isNotEmpty() && t4 - off.first()[0] > 30_000) off.removeFirst()
        // 取 RTT 最小的那拍估计钟差（最不受排队抖动污染；显然 theta 在真值 ± rtt/2 内）。
        val best = off.minByOrNull { it[1] }
        if (best != null) { theta = best[2]; thetaRtt = best[1].toInt() }
        // This check runs after the offset update, so a flagged reply still feeds theta but never
        // becomes a sample.
        if (m.flags and 2 != 0) { lost++; return }      // 服务端标记位 2：计为丢失
        val back = rxTime(m.outPos)
        if (back != null) finish(m, t4, back) else {
            waiting.add(Pair(m, t4))                   // 该段音频还没声到，待定（无序回包亦不误杀）
            // At most 50 replies are parked; the oldest is dropped and counted lost.
            if (waiting.size > 50) { waiting.removeAt(0); lost++ }
        }
    }

    private fun finish(m: MmVcMark, t4: Long, tBack: Long) {
        // up and down subtract the same offset, so up+wait+infer+outBuf+down adds up to total.
        val th = theta
        val s = Sample(
            up = (m.tRecv - th - m.t1).toInt(),
            wait = (m.tInfer0 - m.tRecv).toInt(),
            infer = (m.tInfer1 - m.tInfer0).toInt(),
            outBuf = (m.tSend - m.tInfer1).toInt(),
            down = (tBack - (m.tSend - th)).toInt(),
            total = (tBack - m.t1).toInt(),
            gated = m.flags and 1 != 0,
            atMs = t4,
        )
        last = s
        win.addLast(s)
        // The window is trimmed against the newest sample's atMs, not the current clock, so stale
        // samples stay until a new one arrives.
        while (win.isNotEmpty() && t4 - win.first().atMs > windowMs) win.removeFirst()
    }

    /** 窗口内样本快照。 */
    @Synchronized
    fun window(): List<Sample> = win.toList()

    /** 联动用单值：[nowMs] 前 2 秒样本的 total 中位；无则回退到最近一拍；都无返回 -1。 */
    @Synchronized
    fun currentMs(nowMs: Long): Int {
        // Only samples strictly under 2 s before nowMs count; a negative mmPct result means none
        // qualified.
        val recent = win.filter { nowMs - it.atMs < 2_000 }.map { it.total }
        val med = mmPct(recent, 0.5)
        if (med >= 0) return med
        val l = last
        return if (l != null && nowMs - l.atMs < 5_000) l.total else -1
    }

    /**
     * The window snapshot is locked, but theta, thetaRtt and lost are read separately. Gated
     * samples are counted as silent and excluded from the infer percentiles unless every sample is
     * gated.
     */
    fun summary(): String {
        val all = window()
        if (all.isEmpty()) return "无样本（丢 $lost）"
        val act = all.filter { !it.gated }
        fun f(pick: (Sample) -> Int, xs: List<Sample> = all): String {
            val p50 = mmPct(xs.map(pick), 0.5); val p95 = mmPct(xs.map(pick), 0.95)
            return "$p50/${p95}"
        }
        return "端到端 p50/p95 ${f({ it.total })}ms（${all.size} 个，其中静音 ${all.size - act.size}）= " +
            "上行 ${f({ it.up })} + 凑块 ${f({ it.wait })} + 推理 ${f({ it.infer }, act.ifEmpty { all })} " +
            "+ 回传缓冲 ${f({ it.outBuf })} + 下行 ${f({ it.down })}；" +
            "时钟差 ${theta}ms（往返 ${thetaRtt}ms 估计），丢 $lost"
    }
}
