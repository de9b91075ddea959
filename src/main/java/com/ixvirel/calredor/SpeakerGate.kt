/*
 * Decides, block by block, whether live 48 kHz audio sounds like the enrolled speaker. feed stores
 * PCM in a 3 s ring buffer. At each block head, begin collects any finished background result and
 * may submit a new embedding job to a single daemon thread. pass waits briefly for that job and
 * asks VpDecision for a verdict, so begin and pass are expected to alternate per block with the
 * same end position. Results reach the decision state, logs and 10 s counters only through apply,
 * on the caller's thread.
 */
package com.ixvirel.calredor

import ai.onnxruntime.OrtException
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * 说话人放行门。流水线只问「这一段能不能过」。
 *
 * 流程：[feed] 把每块 48k 样本写进内存环形缓冲；[begin] 在块头按需把一次声纹推理挂到
 * 单线程后台执行；[pass] 最多等 [WAIT_MS] 取该结果，再由 [VpDecision] 判定本块放行还是压低。
 *
 * 模型 [modelFile] 懒加载；缺模型或加载失败时 active=false，流水线照常放行。
 */
class SpeakerGate(private val modelFile: () -> File?) {

  /**
   * The calibration key and calib store live here, so they are shared by every gate instance.
   */
  companion object {
    const val SR = 48000
    private const val WIN = 72_000         // 1.5s
    const val WIN_S = 1.5f
    private const val STALE = 72_000       // 1.5s
    const val MIN_SPEECH_MS = 800          // 有声不足此值不下判定
    const val DEFAULT_THR = 0.35f          // 默认放行阈值
    const val ATTEN_DB = -20.0f
    const val HOLD_MS = 700
    const val WAIT_MS = 200L               // [pass] 等后台结果的上限
    const val STAT_S = 10
    const val THREADS = 1                  // 推理线程数
    const val LOOKBACK_S = 2.0f

    /**
     * 0.7 s × 48000 = 33600 samples.
     */
    private const val REUSE_MAX = 33_600   // 0.7s：上次分数在此距离内且仍放行时不重算
    private const val RING = 144_000       // 3s 历史
    /**
     * 2.0 s × 48000 = 96000 samples, longer than the 1.5 s cap passed to voicedOnly in begin.
     */
    private const val LOOK = 96_000        // 2.0s：每次推理取的回看窗

    @Volatile var calibKey: Int? = null       // 当前参考声纹标识（VpCalib.keyOf）
      private set
    val calib = VpCalib()

    /** 从录入音频的有声部分按 1.5s 窗、0.5s 步长提取归一化声纹；有声不足 0.8s 时返回空，
     * 没有完整窗时整段提一条 */
    @Throws(OrtException::class)
    fun enrollEmbeddings(e: SpeakerEmbedder, x48: FloatArray, floorDb: Float): List<FloatArray> {
      val voiced = SpeakerFbank.voicedOnly(x48, SR, floorDb)
      val v = voiced.x
      val out = ArrayList<FloatArray>()
      // 800 ms × 48 samples/ms = 38400 voiced samples minimum.
      if (v.size < MIN_SPEECH_MS * SR / 1000) return out
      var start = 0
      // Windows advance by SR/2 = 24000 samples, so 3.0 s of voiced audio (144000 samples) yields
      // starts 0, 24000, 48000 and 72000, giving four embeddings.
      while (start + WIN <= v.size) {
        e.embed(SpeakerFbank.decim3(v.copyOfRange(start, start + WIN)))?.let { out.add(SpeakerFbank.normalize(it)) }
        start += SR / 2
      }
      // Also covers 0.8–1.5 s of voiced audio, where the loop never runs, and the case where every
      // window's embed returned null.
      if (out.isEmpty()) e.embed(SpeakerFbank.decim3(v))?.let { out.add(SpeakerFbank.normalize(it)) }
      return out
    }

    /** 当前参考声纹对应的实测相似度快照；没有参考声纹时为空 */
    fun calibNow(): List<Float> = calibKey?.let { calib.snapshot(it) } ?: emptyList()

    /** 多条声纹求均值后重新 L2 归一化；同时返回各条与均值的平均相似度 */
    fun meanRef(embs: List<FloatArray>): Pair<FloatArray, Float> {
      val mean = FloatArray(SpeakerEmbedder.DIM)
      // Each element is divided by the count before adding. An empty list leaves the mean at zero,
      // and the average on the next line becomes NaN.
      embs.forEach { e -> for (i in 0 until SpeakerEmbedder.DIM) mean[i] += e[i] / embs.size }
      val ref = SpeakerFbank.normalize(mean)
      val selfSim = embs.map { SpeakerFbank.cosine(it, ref) }.average().toFloat()
      return ref to selfSim
    }
  }

  /**
   * These fields are volatile because the executor thread reads ref and broken and writes broken.
   */
  @Volatile private var enabled = false
  @Volatile var threshold = DEFAULT_THR
    private set
  @Volatile private var ref: FloatArray? = null
  @Volatile private var refKey = 0           // VpCalib.keyOf(ref)
  @Volatile private var broken = false
  private var emb: SpeakerEmbedder? = null

  class Res(val end: Long, val sim: Float?, val speechMs: Int, val costMs: Long, val levelDb: Float)
  /**
   * Built with the default thresholds; configure overwrites passThr and blockThr.
   */
  private val dec = VpDecision(DEFAULT_THR, VpDecision.thresholds(DEFAULT_THR).second, REUSE_MAX.toLong(), WIN.toLong())

  private val ring = FloatArray(RING)        // 3s 环形缓冲，样本归一到 [-1, 1)
  /**
   * Grows without wrapping; only the modulo in feed and window maps it into the ring.
   */
  private var total = 0L                     // 绝对样本位置
  private var pending: Future<Res>? = null

  private val exec = Executors.newSingleThreadExecutor { r ->   // 单个守护线程，推理串行执行
    Thread(r, "live-vp").apply { isDaemon = true }
  }

  private var lastSim = Float.NaN
  private var lastPos = -1L
  /**
   * Lets begin skip at most one block in a row on a reused score.
   */
  private var justComputed = false           // 上个块头刚提交过一次计算

  // 10s 汇总统计
  private var stPass = 0; private var stHold = 0; private var stBlock = 0
  private var stOnset = 0; private var stNoEv = 0; private var stT = 0L; private var blocked = 0L
  private val stSim = ArrayList<Float>()
  private val stCost = ArrayList<Long>()
  private val stLv = ArrayList<Float>()

  /** 累计被压低的块数 */
  fun getBlocked(): Long = blocked

  /** 已开启、已录入声纹且模型可用 */
  val active: Boolean get() = enabled && ref != null && !broken
  /** 当前放行阈值对应的拦截阈值 */
  val blockThreshold: Float get() = VpDecision.thresholds(threshold).second

  /** @param emb null=未录入；维度不是 192 时按未录入处理 */
  fun configure(on: Boolean, thr: Float, emb: FloatArray?) {
    // A vector of the wrong length becomes null, so the gate reads as not enrolled.
    val ref = emb?.takeIf { it.size == SpeakerEmbedder.DIM }?.let { SpeakerFbank.normalize(it) }
    val wasActive = active
    // For example, thr = 1.2 becomes 0.95.
    enabled = on; threshold = thr.coerceIn(0.05f, 0.95f); this.ref = ref
    // With no reference, refKey and calibKey keep their previous values.
    if (ref != null) { refKey = VpCalib.keyOf(ref); calibKey = refKey }
    val (p, b) = VpDecision.thresholds(threshold)
    dec.passThr = p; dec.blockThr = b
    if (on && emb != null && ref == null) L.w("声纹门限：声纹维度 ${emb.size} ≠ 192，忽略（请重新录入）")
    if (active != wasActive || on)
      L.i("声纹门限：${if (active) "开" else "关"} 放行阈值=${"%.2f".format(p)} 拦截阈值=${"%.2f".format(b)} 拖尾=700ms 压低=-20dB 声纹=${if (ref != null) "已录入" else "未录入"}${if (broken) "（模型不可用）" else ""}")
    if (active) warm()
  }

  /** 把 16 位样本写进环形缓冲 */
  fun feed(pcm: ShortArray) {
    synchronized(ring) {
      // Dividing by 32768 maps -32768 to -1 and 32767 to just under 1.
      for (s in pcm) ring[(total++ % RING).toInt()] = s / 32768f
    }
  }

  /** 当前写入位置 */
  fun mark(): Long = synchronized(ring) { total }

  /** 取截至 end 的 len 个样本；已被覆盖或尚未写入的位置补 0 */
  private fun window(end: Long, len: Int = LOOK): FloatArray = synchronized(ring) {
    // For example, total = end = 200000 and len = 96000 give start = 104000. Positions below total
    // − RING (56000 here) have been overwritten and read as 0.
    val start = minOf(end, total) - len
    FloatArray(len) { i ->
      val a = start + i
      if (a >= 0 && a >= total - RING) ring[(a % RING).toInt()] else 0f
    }
  }

  /**
   * Loads the model on the executor ahead of the first inference. runCatching drops the rejection
   * thrown after close has shut the executor down.
   */
  private fun warm() { if (emb == null && !broken) runCatching { exec.execute { load() } } }
  private fun load(): SpeakerEmbedder? {
    emb?.let { return it }
    if (broken) return null
    val f = modelFile()?.takeIf { it.isFile } ?: run {
      // Nothing in this class clears broken, so active stays false from here on.
      broken = true
      L.w("声纹门限：缺模型 3dspeaker_speech_campplus_sv_zh-cn_16k-common.onnx（在设置里打开声纹门限会自动下载），本次不拦截"); return null }
    return runCatching {
      val t0 = System.nanoTime(); val e = SpeakerEmbedder(f, THREADS); emb = e
      L.i("声纹门限：模型已加载 ${f.length() shr 20}MB 用时 ${(System.nanoTime() - t0) / 1_000_000}ms 线程=$THREADS"); e
    }.getOrElse { broken = true; L.e("声纹门限：模型加载失败，本次不拦截", it); null }
  }

  /** 每块调用一次：后台结果到了就收；上次分数近且仍放行时不重算，否则在有声时再提交一次后台推理。 */
  fun begin(end: Long, loud: Boolean, floorDb: Float) {
    if (!active) return
    val cur = pending
    // The block never waits here; pass may still pick the result up.
    if (cur != null && !cur.isDone) return   // 后台还在算，这块不等
    // A job that threw is discarded without changing the decision.
    if (cur != null) runCatching { cur.get() }.getOrNull()?.let { apply(it) }
    pending = null
    // For example, lastPos = 100000 and end = 130000 differ by 30000 ≤ 33600, so if the last score
    // still clears the pass threshold this block reuses it.
    val reuse = justComputed && lastPos >= 0 && end - lastPos <= REUSE_MAX && dec.passing && lastSim >= dec.passThr
    // A quiet block also clears justComputed, so the next loud block always recomputes.
    if (!loud || reuse) { justComputed = false; return }
    justComputed = true
    pending = runCatching { exec.submit(Callable {
      val t0 = System.nanoTime()
      // Runs later on the executor. The window ends at the submitted end position, even though
      // feed may already have written past it.
      val v = SpeakerFbank.voicedOnly(window(end), SR, floorDb, maxMs = 1500)
      // Too little speech yields a Res with no score, which apply counts as an onset and leaves
      // the decision untouched.
      if (v.speechMs < MIN_SPEECH_MS)
        return@Callable Res(end, null, v.speechMs, (System.nanoTime() - t0) / 1_000_000, v.levelDb)
      val e = load()?.embed(SpeakerFbank.decim3(v.x))
      // ref is read once so that a concurrent configure cannot swap it between the null check and
      // the cosine.
      val target = ref
      val sim = if (e != null && target != null) SpeakerFbank.cosine(target, e) else null
      Res(end, sim, v.speechMs, (System.nanoTime() - t0) / 1_000_000, v.levelDb)
    }) }.getOrNull()
  }

  private fun apply(r: Res) {
    val sim = r.sim
    // A missing score updates neither lastSim, lastPos nor the decision state.
    if (sim == null) {
      stOnset++
      L.m("声纹 计算：证据不足 有声=${r.speechMs}ms 电平=${"%.0f".format(r.levelDb)}dB 耗时=${r.costMs}ms")
      return
    }
    lastSim = sim; lastPos = r.end
    val pt = dec.add(r.end, sim)
    stSim.add(sim); stCost.add(r.costMs); stLv.add(r.levelDb)
    val noted = calib.note(refKey, sim)
    // 校准记录到 20/60/120 时各输出一次建议阈值
    if (noted == 20 || noted == 60 || noted == 120) {
      val rec = VpSuggest.suggest(calib.snapshot(refKey))
      if (rec != null) {
        val hint = when { rec.clamp < 0 -> "（已到下限 0.25）"; rec.clamp > 0 -> "（已到上限 0.7）"; else -> "" }
        L.i("声纹 建议阈值：录入后实测 ${rec.n} 次相似度 低分位P10=${"%.2f".format(rec.low)} 中位=${"%.2f".format(rec.median)} → 建议放行阈值 ${"%.2f".format(rec.thr)}$hint，当前放行阈值 ${"%.2f".format(dec.passThr)}（不自动修改，在声纹设置里一键采用）")
      }
    }
    L.m("声纹 计算：分数=${"%.2f".format(sim)} 平滑=${"%.2f".format(pt)} 判定=${if (dec.passing) "本人" else "他人"} 有声=${r.speechMs}ms 电平=${"%.0f".format(r.levelDb)}dB 耗时=${r.costMs}ms（放行 ${"%.2f".format(dec.passThr)} / 拦截 ${"%.2f".format(dec.blockThr)}）")
  }

  /** 取本块判定。后台结果最多等 [WAIT_MS]，没等到就按 [VpDecision.decide] 现有状态判。 */
  fun pass(end: Long): Boolean {
    if (!active) return true
    var stage = pending
    if (stage != null) {
      // A timeout or a failed job both give null. A timed-out job stays pending for begin to
      // collect; a failed one is dropped.
      val r = runCatching { stage.get(WAIT_MS, TimeUnit.MILLISECONDS) }.getOrNull()
      if (r != null) { apply(r); pending = null }
      else if (stage.isDone) pending = null
    }
    // Only BLOCK suppresses a block; HOLD and NO_EVIDENCE still pass.
    val pass = when (dec.decide(end)) {
      VpDecision.Verdict.PASS -> { stPass++; true }
      VpDecision.Verdict.HOLD -> { stHold++; true }
      VpDecision.Verdict.NO_EVIDENCE -> { stNoEv++; true }
      VpDecision.Verdict.BLOCK -> { stBlock++; blocked++; false }
    }
    summary()
    return pass
  }

  /** 每 10s 输出一次相似度、耗时、电平与各判定块数的汇总，然后清零 */
  private fun summary() {
    val t = System.nanoTime()
    // 10 s in nanoseconds. stT advances even when the counters are empty.
    if (t - stT < 10_000_000_000L) return
    stT = t
    if (stPass + stHold + stBlock + stNoEv == 0) return
    // p50 is the element at index size/2, so with four costs it picks the third smallest.
    val cs = stCost.sorted()
    val avg = if (stSim.isEmpty()) "-" else "%.2f".format(stSim.average())
    val lo = stSim.minOrNull()?.let { "%.2f".format(it) } ?: "-"
    val hi = stSim.maxOrNull()?.let { "%.2f".format(it) } ?: "-"
    L.i("声纹 ${STAT_S}s：相似度 均值=$avg 最低=$lo 最高=$hi 放行阈值=${"%.2f".format(dec.passThr)} 拦截阈值=${"%.2f".format(dec.blockThr)} 有声电平 均值=${if (stLv.isEmpty()) "-" else "%.0f".format(stLv.average())}dB | 计算 ${cs.size} 次 耗时 p50=${cs.getOrNull(cs.size / 2) ?: 0}ms 最大=${cs.lastOrNull() ?: 0}ms | 放行 ${stPass + stHold + stNoEv} 块（拖尾 $stHold，无新分数 $stNoEv） 压低 $stBlock 块 证据不足 $stOnset 次 | 压低累计 $blocked")
    stSim.clear(); stCost.clear(); stLv.clear(); stPass = 0; stHold = 0; stBlock = 0; stOnset = 0; stNoEv = 0
  }

  /** 等后台线程结束后释放模型；等待期间被中断则在结束后恢复中断标志 */
  fun close() {
    // shutdown still lets any queued load or embedding job run to completion.
    exec.shutdown()
    var interrupted = false
    try {
      // Retries the wait after each interrupt, so close returns only once the executor has
      // terminated.
      while (true) { try { exec.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS); break } catch (_: InterruptedException) { interrupted = true } catch (e: ExecutionException) { throw e.cause ?: e } }
    } finally {
      if (interrupted) Thread.currentThread().interrupt()
    }
    // The embedder is closed only after the thread has stopped, so no running job can still be
    // using it.
    runCatching { emb?.close() }; emb = null
  }
}
