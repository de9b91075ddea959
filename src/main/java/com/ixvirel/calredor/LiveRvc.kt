/*
 * Runs voice conversion on 48 kHz audio block by block with ONNX Runtime. load picks a generator
 * model and block length, loads HuBERT and FCPE, and may replace the generator's final stage with
 * a native NEON or NPU vocoder. A Stream holds the sliding window. Its feat step shifts in one
 * block, downsamples it to 16 kHz, and computes pitch and features. Its finish step synthesises,
 * crossfades with the previous block's tail and returns one block. loop pulls input, drops
 * backlog, and runs feat followed by emit, either inline or on one synthesis thread. offline,
 * sentence and the trials reuse the same pieces, and release closes every session.
 */
package com.ixvirel.calredor

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import calredor.core.BenchmarkSpeech
import calredor.core.Fcpe
import calredor.core.FcpeMel
import calredor.core.RvcConfig
import com.ixvirel.calredor.OrtLoad.closeOwned
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 本机 RVC 引擎（ONNX Runtime，CPU）：48 kHz 输入按块（[BLOCK] × 10 ms）滑窗，
 * 窗内降到 16 kHz → HuBERT 特征（可混入 FAISS 检索、保护清辅音）+ FCPE 音高（按 [semis] 移调）
 * → 音色生成器出 48 kHz 波形，取窗尾一块，与上一块的尾巴交叉淡化后推出。
 *
 * 用法：构造时给 [locate]（按文件名找模型，音色文件由调用方换成当前音色的），调好参数后 [load]；
 * 实时：设 [io] 再 [start] / [stop]；离线：[offline]；测速：[configureTrial] + [quickTrial] / [replayTrial]；
 * 用完 [release]。NEON / NPU 声码器加载不了时照常回退 ORT 整图。
 */
class LiveRvc(private val locate: (String) -> File?) {

    /** 实时输入输出：48 kHz 单声道 16 位。pull 取至多 max 个输入样本（没有就返回空），push 交出一块输出 */
    interface Io {
        fun pull(max: Int): ShortArray
        fun push(pcm: ShortArray)
    }

    /**
     * start reads io once and keeps that instance for the whole run.
     */
    @Volatile var io: Io? = null
    /** 块长（ms）定下或改变时回调 */
    @Volatile var onConfig: ((Int) -> Unit)? = null
    /** 每推出一块：(结果对应的输入位置, 推出长度, 静音门判定, 开算 nanoTime, 推出 nanoTime, 本块前丢过输入) */
    @Volatile var blockTrace: ((Long, Long, Any?, Long, Long, Boolean) -> Unit)? = null
    /** 自动档的块长 / 后端测量缓存（每行 模型@块长=ms|后端） */
    var pickCache: File? = null

    /**
     * indexRate is the weight of retrieved neighbours in features(). 0 skips retrieval entirely.
     */
    @Volatile var indexRate = 0f
    /**
     * Below 0.5, unvoiced frames are pulled back toward the raw features when retrieval ran. At
     * 0.5 or above nothing changes.
     */
    @Volatile var protect = 0.5f
    /** 输出响度跟随输入的程度 0..1 */
    @Volatile var rmsFollow = 0f
    /** 共振峰移动（半音，0 = 不动） */
    @Volatile var formant = 0f
    /**
     * semis scales every f0 frame by 2^(semis/12), so 12 doubles the pitch and -12 halves it.
     */
    @Volatile var semis = 0f
    /** 相位锁定：块间正弦激励相位连续（改了要 release 后重新 load） */
    var phaseLock = false
    /**
     * When set, each input block passes through a TorchGate, created on first use, before entering
     * the window.
     */
    @Volatile var denoiseIn = false
    /** 静音门阈值 dB：≤ -80 关（每块都推理） */
    @Volatile var gateDb = -80f

    /** 块长，以 10 ms 为单位 */
    @Volatile var BLOCK = 30
        private set
    /** 估计延迟：块长 + 交叉淡化 + 最近一块的计算耗时 */
    @Volatile var lagMs = 0L
        private set
    @Volatile var benchSummary = ""
        private set

    /**
     * tier 0 means automatic screening. Tiers 1, 2 and 3 fix a model and block length in
     * candidates().
     */
    private var tier = 0
    private var featTh = 0
    private var synTh = 0
    private var vocoder = 0
    /**
     * When trial is set, it decides the candidates, the serial mode and the NEON requirement, and
     * emit's overload warning is suppressed.
     */
    private var trial: RvcProfile? = null
    /**
     * serial true runs synthesis on the loop thread. false uses a separate single-thread executor.
     */
    private var serial = true
    private var backend = "ORT"

    private var env: OrtEnvironment? = null
    private var hubert: OrtSession? = null
    /**
     * hubertOut names the HuBERT output to read. hubertFeat falls back to the first output when
     * this name is absent.
     */
    private var hubertOut = "feat"
    private var fcpe: OrtSession? = null
    private var netg: OrtSession? = null
    /**
     * full is the sentence-level model, loaded lazily by sentence and closed by release.
     */
    private var full: OrtSession? = null
    /**
     * split, dec and tail are set together by useTail. A null tail means the ORT graph in netg
     * produces the waveform itself.
     */
    private var split: NeonVocoder.Split? = null
    private var dec: java.io.Closeable? = null
    private var tail: ((FloatArray, Int, FloatArray, FloatArray?) -> FloatArray)? = null
    /**
     * width is the feature width the current generator expects, read from its phone input.
     */
    private var width = 768
    private var index: Index? = null
    private var speaker: SpeakerGate? = null
    private var torch: TorchGate? = null
    private val health = RvcProfileHealth()
    @Volatile private var loaded = false
    /**
     * running is read by the loop's stop condition. stop clears it before joining the worker.
     */
    @Volatile private var running = false
    private var worker: Thread? = null

    // 统计：特征段 / 合成段累计耗时与块数，丢掉的输入块数
    @Volatile private var featNs = 0L
    /**
     * Each Stream keeps its own timings. loop adds them here when it ends.
     */
    @Volatile private var synNs = 0L
    @Volatile private var blocks = 0
    /**
     * drops counts whole blocks discarded by the input cap.
     */
    @Volatile private var drops = 0

    /** 调音：档位、静音门、两段线程数；已加载且档位或线程变了返回 true（调用方释放后重建） */
    fun tune(tier: Int, gate: Float, featTh: Int, synTh: Int): Boolean {
        // gateDb takes effect at once. Tier and thread changes only apply at the next load, so
        // true is returned only when a model is already loaded.
        gateDb = gate
        val changed = tier != this.tier || featTh != this.featTh || synTh != this.synTh
        this.tier = tier; this.featTh = featTh; this.synTh = synTh
        return changed && loaded
    }

    /** 声码器：0 自动、1 ORT、2 NEON、3 NPU；已加载且变了返回 true */
    fun setVocoder(v: Int): Boolean {
        val changed = v != vocoder
        vocoder = v
        return changed && loaded
    }

    /** 测速用：按 [profile] 的模型、块长、后端、线程与串并行加载 */
    fun configureTrial(profile: RvcProfile) {
        trial = profile
        // Any backend other than "NEON" maps to vocoder 1, which is ORT only.
        vocoder = if (profile.backend == "NEON") 2 else 1
        featTh = profile.featThreads; synTh = profile.synThreads
    }

    /** 声纹门限的设置：[release] 关掉门，[load] 按它重建（换档重载后照样拦） */
    private var vpSet: Triple<Boolean, Float, FloatArray?>? = null

    /** 声纹门限：开着且声纹有效时，判为他人的块压低 20 dB */
    fun voiceprint(on: Boolean, thr: Float, emb: FloatArray?) {
        // The setting is stored so load can apply it again after release has cleared speaker. The
        // gate is created only when it is switched on.
        vpSet = Triple(on, thr, emb)
        if (on && speaker == null) speaker = SpeakerGate { locate(SpeakerEmbedder.MODEL) }
        speaker?.configure(on, thr, emb)
    }

    /**
     * 0 or less means automatic: half the cores clamped to 1..4, so 8 cores give 4 and 2 cores
     * give 1.
     */
    private fun threads(n: Int) = if (n > 0) n else (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)

    /**
     * This returns a lambda that builds the options, not the options themselves. It sets n
     * intra-op threads and one inter-op thread.
     */
    private fun opts(n: Int) = {
        OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(n); setInterOpNumThreads(1)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
    }

    private fun need(name: String): File =
        locate(name) ?: error(tr("缺少模型 {0}：先在「设置 → 模型仓库」下载", name))

    /** HuBERT 与 FCPE：[width] 256 的 v1 音色取 feat9（有精简模型就用它），其余取 feat */
    private fun loadBase(env: OrtEnvironment, onStage: (String) -> Unit, th: Int) {
        // Both base sessions survive generator reloads. width must already come from the generator
        // when this runs, because it selects the HuBERT output.
        if (hubert != null && fcpe != null) return
        onStage(tr("加载 HuBERT"))
        val src = need(HUBERT)
        hubertOut = if (width == 256) "feat9" else "feat"
        // A width-256 generator uses the reduced model from RvcHubertV1 when one is available, and
        // otherwise the full file.
        val h = if (width == 256) RvcHubertV1.model(src) ?: src else src
        if (hubert == null) hubert = OrtLoad.create(env, h, opts(th))
        if (fcpe == null) fcpe = OrtLoad.create(env, need(FcpeStore.FILE), opts(th))
    }

    /**
     * The phone input is [1, T, width]. A missing, non-tensor or non-positive third dimension
     * gives 768.
     */
    private fun phoneWidth(s: OrtSession) =
        (s.inputInfo["phone"]?.info as? TensorInfo)?.shape?.getOrNull(2)?.toInt()?.takeIf { it > 0 } ?: 768

    /** 加载模型；已加载时直接返回。[onStage] 收到阶段文字 */
    @Synchronized
    fun load(onStage: (String) -> Unit) {
        if (loaded) return
        val env = OrtEnvironment.getEnvironment().also { this.env = it }
        val t0 = System.nanoTime()
        val ft = threads(featTh); val st = threads(synTh)
        serial = trial?.serial ?: true
        val cands = candidates()
        onStage(tr("加载音色模型"))
        // The first candidate is opened only to learn its feature width before HuBERT loads. With
        // several candidates it is closed and the screened winner is opened instead.
        var g = OrtLoad.create(env, need(cands[0].first), opts(st))
        width = phoneWidth(g)
        // If the base models fail, the generator opened above is closed before the error is
        // rethrown.
        try { loadBase(env, onStage, ft) } catch (e: Throwable) { g.closeOwned(); throw e }
        var (name, block) = cands[0]
        if (cands.size > 1) {
            g.closeOwned()
            val chosen = screen(env, cands, st)
            name = chosen.first; block = chosen.second
            g = OrtLoad.create(env, need(name), opts(st))
        }
        // When PhaseLock.prepare returns a prepared variant of the chosen model, that variant
        // replaces the generator.
        if (phaseLock) PhaseLock.prepare(need(name))?.let { pl ->
            g.closeOwned(); g = OrtLoad.create(env, pl, opts(st))
        }
        // BLOCK is in 10 ms units, so 300 ms gives 30. It must be set before vocoderTail, which
        // uses it for the NPU frame count.
        netg = g; BLOCK = block / 10
        vocoderTail(env, need(name), st)
        // A NEON trial that fell back to ORT would be measuring the wrong backend, so it fails
        // instead.
        if (trial?.backend == "NEON" && tail == null) error(tr("NEON 声码器不可用：{0}", NeonVocoder.loadError ?: "?"))
        // A missing or unreadable index is not fatal; it only turns retrieval off.
        index = locate(INDEX)?.let { f -> runCatching { Index(f) }.onFailure { L.w("RVC 检索索引读取失败：${it.message}") }.getOrNull() }
        backend = rvcBackendLabel(if (tail == null) null else backend, false, name)
        loaded = true
        health.reset()
        benchSummary = "$name ${block}ms $backend ${ft}/${st} ${if (serial) "串行" else "并行"}" +
            (if (PhaseLock.INPUT in netg!!.inputNames) " 相位锁定" else "") + (if (index != null) " 检索" else "")
        L.i("RVC 加载完成 $benchSummary 用时 ${(System.nanoTime() - t0) / 1_000_000}ms")
        // onConfig receives the block length in milliseconds, not in BLOCK units.
        onConfig?.invoke(block)
        // This applies the stored voiceprint setting again, because release dropped the gate.
        vpSet?.let { (on, thr, emb) -> voiceprint(on, thr, emb) }
    }

    /** 候选 (模型, 块长)：测速配置 > 档位 1/2/3 > 自动（本音色装了的各模型） */
    private fun candidates(): List<Pair<String, Int>> {
        // A trial yields exactly one candidate. A model with "_b50_" in its name always runs 500
        // ms blocks, whatever the profile says.
        trial?.let { return listOf(it.model to (if ("_b50_" in it.model) 500 else it.blockMs)) }
        val have = ModelStore.LIVE_NETG_ALL.filter { locate(it) != null }
        if (have.isEmpty()) error(tr("缺少模型 {0}：先在「设置 → 模型仓库」下载", NETG))
        val fixed = when (tier) {
            1 -> NETG to 300
            2 -> NETG_B50 to 500
            3 -> NETG to 250
            else -> null
        }
        // A fixed tier whose model is not installed falls through to automatic screening.
        if (fixed != null && fixed.first in have) return listOf(fixed)
        // Automatic pairs every installed model with each block length from blocksOf. For example,
        // a plain model alone yields two candidates, at 300 and 250 ms.
        return have.flatMap { m -> blocksOf(m).map { m to it } }
    }

    /** 自动档：读 pick 缓存里各 (模型, 块长) 的合成耗时，缺的现测一块；负载 ≤ 0.8 里块最短的胜出 */
    private fun screen(env: OrtEnvironment, cands: List<Pair<String, Int>>, st: Int): Pair<String, Int> {
        // Each cache line is key=value. A line without '=' or with an empty key is skipped, and
        // the value has the form ms|backend.
        val cache = pickCache?.takeIf { it.isFile }?.readLines().orEmpty()
            .mapNotNull { l -> l.substringBefore('=', "").takeIf { it.isNotEmpty() }?.let { it to l.substringAfter('=') } }.toMap()
        val speech = BenchmarkSpeech.read48k()
        var featMs = 1L
        val screens = cands.map { (m, b) ->
            val key = "$m@$b"
            // A cached line is used as is. Otherwise the candidate is timed on one block of the
            // bundled speech.
            cache[key]?.let { RvcGraphScreen.fromCache(key, it, b) } ?: run {
                val s = OrtLoad.create(env, need(m), opts(st))
                try {
                    // Stream.feat and finish read netg, so the candidate is installed for the
                    // measurement and cleared again in finally.
                    netg = s
                    val st0 = Stream(b / 10)
                    val x = FloatArray(st0.step) { speech[it] / 32768f }
                    st0.finish(st0.feat(x, 0L, false))
                    // featMs keeps the largest feature-stage time seen across the measured
                    // candidates.
                    featMs = maxOf(featMs, ceil(st0.featNs / 1e6).toLong())
                    RvcGraphScreen(key, ceil(st0.synNs / 1e6).toLong().coerceAtLeast(1), b, preparedBackend = "ORT")
                } finally { netg = null; s.closeOwned() }
            }
        }
        // A featMs still at 1 means every candidate came from the cache. The feature stage is then
        // timed once on the longest block.
        if (featMs == 1L) {
            val sf = Stream(cands.maxOf { it.second } / 10)
            sf.feat(FloatArray(sf.step) { speech[it] / 32768f }, 0L, false)
            featMs = maxOf(featMs, ceil(sf.featNs / 1e6).toLong())
        }
        pickCache?.let { f ->
            runCatching { f.writeAtomic { tmp -> tmp.writeText(screens.joinToString("\n") { "${it.name}=${it.ortMs}|${it.preparedBackend ?: "ORT"}" }) } }
        }
        // choose gets the shared feature time, the serial mode and whether NEON was requested.
        // When it returns null, the first candidate wins.
        val best = RvcGraphScreen.choose(screens, featMs, serial, true, vocoder == 2) ?: screens.first()
        L.i("RVC 自动档：" + screens.joinToString { "${it.name} ${it.ortMs}ms" } + "，特征 ${featMs}ms → ${best.name}")
        // Keys have the form model@block, so the model is the part before '@'.
        return best.name.substringBefore('@') to best.blockMs
    }

    /** NEON（或 NPU）声码器尾段：库、拆分、自检都过了才用，否则 tail 留空走 ORT 整图 */
    private fun vocoderTail(env: OrtEnvironment, model: File, st: Int) {
        // Vocoder 1 forces ORT, so no native tail is attached.
        if (vocoder == 1) return
        if (vocoder == 3) {
            val arch = QnnPack.deviceArch()
            val dir = arch?.let { QnnPack.installedDir(listOf(File(model.absoluteFile.parentFile.parentFile, QnnPack.dirName(it))), it) }
            if (dir == null || !QnnVocoder.init(dir)) { L.w("RVC：本机 NPU 声码器不可用（${arch ?: "无 HTP"}），用 CPU"); return }
            val sp = NeonVocoder.prepare(env, model, st) ?: return
            // The NPU frame count is the window length over 480 samples per 10 ms. For BLOCK 30:
            // (14400 + 24000) / 480 = 80.
            val t = (BLOCK * 48000 / 100 + CTX) / 480
            val d = QnnVocoder.open(env, dir, sp, t, null, null) ?: return
            useTail(env, sp, d, "NPU") { z, n, h, c -> d.run(z, n, h, c) }
            return
        }
        // Every return below leaves tail null, so load keeps the whole ORT generator.
        if (!rvcCanUseNeon(vocoder) || !NeonVocoder.available()) {
            if (vocoder == 2) L.w("RVC：NEON 声码器不可用（${NeonVocoder.loadError}），用 ORT 整图")
            return
        }
        val sp = NeonVocoder.prepare(env, model, st) ?: return
        val d = runCatching { NeonVocoder.open(sp.blob, st, NeonVocoder.fp16Supported()) }
            .onFailure { L.e("RVC：NEON 声码器打开失败，用 ORT 整图", it) }.getOrNull() ?: return
        useTail(env, sp, d, "NEON") { z, n, h, c -> d.run(z, n, h, c) }
    }

    private fun useTail(env: OrtEnvironment, sp: NeonVocoder.Split, d: java.io.Closeable, kind: String,
                        run: (FloatArray, Int, FloatArray, FloatArray?) -> FloatArray) {
        // The whole generator is closed and replaced by the split's front part. Its outputs z, har
        // and cond feed the native tail.
        netg?.closeOwned()
        netg = OrtLoad.create(env, sp.pre, opts(threads(synTh)))
        split = sp; dec = d; tail = run; backend = kind
    }

    // ---- 一块的处理 ----

    /** 特征段的结果，交给合成段 */
    private class Feat(val phone: FloatArray, val coarse: LongArray, val f0: FloatArray, val t: Int,
                       val win: FloatArray?, val gate: RvcSpeechGate.Decision?, val pos: Long, val t0: Long, val cut: Boolean)

    /** HuBERT 特征（16 kHz）：[rows][ch] 平铺 */
    private fun hubertFeat(x16: FloatArray): Pair<FloatArray, Int> {
        /**
         * The input tensor is [1, samples]. The output is [1, rows, ch], so ch is read from
         * dimension 2 and the floats are returned row-major.
         */
        val env = env!!; val h = hubert!!
        OnnxTensor.createTensor(env, RvcFeatureInput.fill(x16), longArrayOf(1, x16.size.toLong())).use { x ->
            h.run(mapOf(h.inputNames.first() to x), setOf(if (hubertOut in h.outputNames) hubertOut else h.outputNames.first())).use { r ->
                val o = r[0] as OnnxTensor
                return o.floatBuffer.takeCopiedFloats() to (o.info as TensorInfo).shape[2].toInt()
            }
        }
    }

    /** FCPE 音高（Hz，0 = 清音），按 [semis] 移调，补齐 / 截到 [t] 帧 */
    private fun pitch(x16: FloatArray, t: Int, semis: Float): FloatArray {
        val env = env!!; val p = fcpe!!
        // The mel frame count n is the mel size divided by N_MELS.
        val mel = FcpeMel.logMel(x16); val n = mel.size / FcpeMel.N_MELS
        val sal = OnnxTensor.createTensor(env, FloatBuffer.wrap(mel), longArrayOf(1, n.toLong(), FcpeMel.N_MELS.toLong())).use { m ->
            p.run(mapOf(p.inputNames.first() to m)).use { (it[0] as OnnxTensor).floatBuffer.takeCopiedFloats() }
        }
        // Unvoiced frames are 0, so the scale k leaves them at 0.
        val k = 2f.pow(semis / 12f)
        // copyOf(t) pads with zeros, which count as unvoiced, or truncates to the feature frame
        // count.
        return Fcpe.decode(sal, n).copyOf(t).also { f -> for (i in f.indices) f[i] *= k }
    }

    /** 16 kHz 窗 → 生成器输入（[t] 帧 × [width]）：检索混合，清音帧按 [protect] 拉回原特征 */
    private fun features(x16: FloatArray, t: Int, f0: FloatArray, topK: Int = 8): Pair<FloatArray, LongArray> {
        val (flat, ch) = hubertFeat(x16)
        val ix = index; val rate = indexRate
        // Retrieval runs only with a loaded index, rate > 0 and a matching dimension. Each row
        // becomes rate × neighbours + (1 − rate) × row, so rate 0.75 keeps a quarter of the
        // original.
        val retrieved = if (ix != null && rate > 0f && ix.d == ch) Array(flat.size / ch) { r ->
            val row = flat.copyOfRange(r * ch, (r + 1) * ch)
            val hit = ix.search(row, topK)
            FloatArray(ch) { rate * hit[it] + (1 - rate) * row[it] }
        } else null
        val phone = packHubertPhone(flat, ch, t, width, retrieved)
        // In unvoiced frames the packed value becomes protect × blend + (1 − protect) × original.
        // So protect 0 fully restores the unretrieved features there.
        if (retrieved != null && protect < 0.5f) {
            val orig = packHubertPhone(flat, ch, t, width)
            for (i in 0 until t) if (f0[i] <= 0f) for (k in i * width until (i + 1) * width)
                phone[k] = phone[k] * protect + orig[k] * (1 - protect)
        }
        // Each f0 frame gets its coarse pitch class, 1..255.
        return phone to LongArray(t) { coarse(f0[it]) }
    }

    /** 生成器：phone / pitch / pitchf（+ ph0）→ 48 kHz 波形；有原生尾段时前半段 ORT 出 z 再交给它 */
    private fun synth(f: Feat, ph0: Float): FloatArray {
        val env = env!!; val g = netg!!
        val io = RvcSynthInputs.fill(f.phone, f.coarse, f.f0)
        val t = f.t.toLong()
        OnnxTensor.createTensor(env, io.phone, longArrayOf(1, t, width.toLong())).use { a ->
            OnnxTensor.createTensor(env, io.pitch, longArrayOf(1, t)).use { b ->
                OnnxTensor.createTensor(env, io.pitchf, longArrayOf(1, t)).use { c ->
                    val feeds = withPh0(env, g, mapOf("phone" to a, "pitch" to b, "pitchf" to c), ph0)
                    // The ph0 tensor from withPh0 is outside the use blocks, so it is closed here.
                    try {
                        g.run(feeds).use { r ->
                            val sp = split ?: return (r[0] as OnnxTensor).floatBuffer.takeCopiedFloats()
                            fun out(n: String) = (r[n].get() as OnnxTensor).floatBuffer.takeCopiedFloats()
                            return tail!!(out(sp.z), f.t, out(sp.har), sp.cond?.let(::out))
                        }
                    } finally { feeds[PhaseLock.INPUT]?.close() }
                }
            }
        }
    }

    /** 一路流的状态：48 kHz 滑窗、降采样器、上一块的尾巴、激励相位 */
    private inner class Stream(block: Int = BLOCK) {
        /**
         * step is the block size in samples: BLOCK 30 gives 14400.
         */
        val step = block * 480
        /**
         * The window holds 24000 context samples followed by the newest block.
         */
        val win = FloatArray(CTX + step)
        private val decim = LiveDecimator()
        private val gate = RvcSpeechGate(240, 2)
        /**
         * tailOut holds the previous block's last CF samples. It starts as silence.
         */
        private var tailOut = FloatArray(CF)
        /**
         * phase is in cycles and carries the excitation phase from one block to the next.
         */
        private var phase = 0.0
        var featNs = 0L
        var synNs = 0L

        /** 特征段：窗前移一块、装入 [x]，算特征与音高；静音门判为 QUIET 时不推理 */
        fun feat(x: FloatArray, pos: Long, cut: Boolean): Feat {
            val t0 = System.nanoTime()
            val y = if (denoiseIn) (torch ?: TorchGate().also { torch = it }).process(x) else x
            // The window shifts left by one block, and the new block fills the end.
            win.copyInto(win, 0, step, win.size); y.copyInto(win, win.size - step)
            // The speech gate is consulted only when gateDb is above -80.
            val g = if (gateDb > -80f) gate.inspect(win, step, gateDb) else null
            // A QUIET block has t = 0 and runs no inference. finish then emits silence crossfaded
            // with the old tail.
            if (g == RvcSpeechGate.Decision.QUIET) return Feat(FloatArray(0), LongArray(0), FloatArray(0), 0, null, g, pos, t0, cut)
            val x16 = decim.process(win, step)
            // t counts 10 ms frames of 160 samples each at 16 kHz.
            val t = x16.size / 160
            // 共振峰：音高先按 q 反向移，出波形后整体快放 q 倍（音高复原、共振峰移 q）
            val q = 2f.pow(formant / 12f)
            // q = 2^(formant/12). For formant 12, f0 is halved here and the output is later played
            // back twice as fast, so the pitch returns and the formants rise an octave.
            val f0 = pitch(x16, t, semis).also { if (q != 1f) for (i in it.indices) it[i] /= q }
            val (phone, coarse) = features(x16, t, f0)
            featNs += System.nanoTime() - t0
            // The last step + CF input samples are kept so that follow() compares frames of the
            // same length as the output.
            return Feat(phone, coarse, f0, t, win.copyOfRange(win.size - step - CF, win.size), g, pos, t0, cut)
        }

        /** 合成段：出一块 [step] 个样本（与上一块尾巴交叉淡化），留下新尾巴 */
        fun finish(f: Feat): FloatArray {
            val t1 = System.nanoTime()
            // A quiet block gives zeros of length step + CF, the same length as a synthesised one.
            val out = if (f.t == 0) FloatArray(step + CF) else {
                var wave = synth(f, (phase % 1.0).toFloat())
                val q = 2f.pow(formant / 12f)
                // This resamples by reading at every q-th position with interpolation, so q = 2
                // halves the length.
                if (q != 1f) wave = FloatArray((wave.size / q).toInt()) { i -> lerp(wave, i * q) }
                // 下一窗从本窗第 BLOCK 帧起：相位推进这些帧的周期数
                for (i in 0 until minOf(step / 480, f.t)) phase += f.f0[i] * 0.01
                // Phase advances by f0 × 0.01 cycles for each frame of one block. For example, 30
                // frames at 200 Hz add 60 cycles, which wraps to 0.
                phase %= 1.0
                // fitRvcOutput sizes the wave to step + CF. Loudness following then runs against
                // the matching input.
                fitRvcOutput(wave, step + CF).also { if (rmsFollow > 0f) follow(it, f.win!!) }
            }
            val y = FloatArray(step)
            // The crossfade runs over 480 samples with weight (i + 0.5)/480, from about 0.001 to
            // 0.999. The old tail fades out while the new output fades in.
            for (i in 0 until CF) { val w = (i + 0.5f) / CF; y[i] = tailOut[i] * (1 - w) + out[i] * w }
            out.copyInto(y, CF, CF, step)
            // The last CF samples are held back as the next tail, so output runs CF samples behind
            // input.
            tailOut = out.copyOfRange(step, step + CF)
            synNs += System.nanoTime() - t1
            return y
        }
    }

    /** 响度跟随：逐 10 ms 帧把输出的 RMS 往输入拉（程度 [rmsFollow]），帧间增益线性过渡 */
    private fun follow(out: FloatArray, input: FloatArray) {
        val n = out.size / 480
        if (n == 0) return
        // The frame gain is ((in RMS + 1e-4) / (out RMS + 1e-4))^rmsFollow, capped at 4. An input
        // twice as loud at follow 0.5 gives √2 ≈ 1.41.
        val g = FloatArray(n) { j ->
            var a = 0.0; var b = 0.0
            for (i in j * 480 until (j + 1) * 480) { a += input[i] * input[i]; b += out[i] * out[i] }
            ((sqrt(a / 480) + 1e-4) / (sqrt(b / 480) + 1e-4)).pow(rmsFollow.toDouble()).coerceAtMost(4.0).toFloat()
        }
        for (i in out.indices) {
            // Gains are centred on frame midpoints (sample 240). Samples before the first midpoint
            // or after the last one use the end gains.
            val p = (i - 240) / 480f
            val j = p.toInt().coerceIn(0, n - 1); val k = (j + 1).coerceAtMost(n - 1)
            val w = (p - j).coerceIn(0f, 1f)
            out[i] *= g[j] * (1 - w) + g[k] * w
        }
    }

    /** 一块合成完：声纹门（判的是送进来的原声到 [vpEnd] 为止，见 [loop]）、推出、记账 */
    private fun emit(s: Stream, f: Feat, io: Io, vpEnd: Long) {
        val y = s.finish(f)
        val pcm = ShortArray(y.size) { (y[it].coerceIn(-1f, 1f) * 32767).toInt().toShort() }
        speaker?.let { sg ->
            sg.begin(vpEnd, f.gate != RvcSpeechGate.Decision.QUIET, gateDb)
            // A rejected block is divided by 10, which is about −20 dB.
            if (!sg.pass(vpEnd)) for (i in pcm.indices) pcm[i] = (pcm[i] / 10).toShort()
        }
        io.push(pcm)
        val now = System.nanoTime()
        val workMs = (now - f.t0) / 1_000_000
        // The estimate is block ms + 10 ms of crossfade + work time since feat started; for
        // example, 300 + 10 + 120 = 430.
        lagMs = BLOCK * 10L + CF / 48 + workMs
        blocks++
        if (trial == null && health.overBudget(workMs > BLOCK * 10) && health.firstFailure())
            L.w("RVC：连续 5 块超出块长（${workMs}ms > ${BLOCK * 10}ms），本机跟不上当前档位")
        blockTrace?.invoke(f.pos, y.size.toLong(), f.gate, f.t0, now, f.cut)
    }

    /**
     * 流式主循环：从 [io] 拉输入，凑满一块交给特征段；串行时当场合成，
     * 并行时合成交给单独线程（按块序），特征段接着算下一块。[until] 为真时退出。
     */
    private fun loop(io: Io, s: Stream, until: () -> Boolean) {
        val step = s.step
        // The input buffer holds four blocks, which bounds each pull.
        val buf = ShortArray(step * 4)
        var n = 0; var consumed = 0L; var lost = 0L
        val t0 = System.nanoTime()
        val pace = RvcInputPace(48000); val pressure = RvcPressureWindow()
        val exec: ExecutorService? = if (serial) null else Executors.newSingleThreadExecutor { Thread(it, "rvc-syn") }
        var pending: Future<*>? = null
        try {
            while (!until()) {
                val got = io.pull(buf.size - n)
                got.copyInto(buf, n); n += got.size
                // The loop waits for a full block and sleeps 2 ms only when nothing arrived, so it
                // does not spin.
                if (n < step) { if (got.isEmpty()) Thread.sleep(2); continue }
                val now = System.nanoTime()
                // RvcInputCap gives how many of the oldest samples to discard. Those count toward
                // lost, and whole blocks toward drops, and the block is flagged as cut.
                val drop = RvcInputCap.drop(n, step, 48000, (now - t0) / 1_000_000)
                if (drop > 0) { buf.copyInto(buf, 0, drop, n); n -= drop; lost += drop; drops += drop / step }
                if (pace.slowing(step, n, lost, now) && pressure.repeated(now))
                    L.w("RVC 输入持续积压：块 ${BLOCK * 10}ms，${pace.elapsedMs}ms 内多积 ${pace.growthSamples} 个样本")
                val x = FloatArray(step) { buf[it] / 32768f }
                // 声纹录的是本人的原声：门听变声前的输入；并行合成时下一块已送进来，故在这里记下这块的终点
                val vpEnd = speaker?.run { feed(buf.copyOf(step)); mark() } ?: 0L
                buf.copyInto(buf, 0, step, n); n -= step; consumed += step
                // pos is consumed − CF because output lags input by the crossfade. This is the
                // input position the emitted block matches.
                val f = s.feat(x, consumed - CF, drop > 0)
                // In parallel mode, waiting on the previous future keeps one synthesis in flight
                // and blocks in order, while feat of the next block overlaps it. get also rethrows
                // any exception from emit.
                if (exec == null) emit(s, f, io, vpEnd)
                else { pending?.get(); pending = exec.submit { emit(s, f, io, vpEnd) } }
            }
            // The last submitted block is awaited before the loop returns.
            pending?.get()
        } finally {
            // Shutdown waits up to 5 s for a running emit. Stream timings are added to the totals
            // even when the loop threw.
            exec?.shutdown(); exec?.awaitTermination(5, TimeUnit.SECONDS)
            featNs += s.featNs; synNs += s.synNs
        }
    }

    /** 实时开始：后台线程按 [io] 收发，直到 [stop] */
    @Synchronized
    fun start() {
        // start requires a prior load and a set io, and checks both before the thread starts.
        check(loaded) { "引擎未加载" }
        val io = io ?: error("没有输入输出")
        running = true
        worker = Thread({
            // Errors are logged only while running is still true, so failures during stop stay
            // quiet.
            runCatching { loop(io, Stream()) { !running } }.onFailure { if (running) L.e("RVC 实时处理出错", it) }
        }, "rvc").also { it.start() }
    }

    @Synchronized
    fun stop() {
        running = false
        // The thread is joined for 3 s, then interrupted and joined for 1 s more. worker is
        // cleared only after it has really ended.
        worker?.let { it.join(3000); if (it.isAlive) { it.interrupt(); it.join(1000) } }
        if (worker?.isAlive != true) worker = null
    }

    /** 释放模型与线程；工作线程不退出时抛出（测速把它当作核验失败） */
    @Synchronized
    fun release() {
        stop()
        try {
            // If the thread is still alive, release throws, but finally still closes every session
            // and resets the state.
            check(worker?.isAlive != true) { "RVC 工作线程没有退出" }
        } finally {
            // vpSet is not cleared, so the next load rebuilds the voiceprint gate.
            listOfNotNull(hubert, fcpe, netg, full).forEach { it.closeOwned() }
            runCatching { dec?.close() }; speaker?.close()
            hubert = null; fcpe = null; netg = null; full = null; split = null; dec = null; tail = null
            speaker = null; index = null; loaded = false
        }
    }

    /** 离线变声：整段 48 kHz PCM 按块过引擎（不限实时），输出与输入等长对齐 */
    fun offline(pcm: ShortArray, onProgress: (Float) -> Unit): ShortArray {
        check(loaded) { "引擎未加载" }
        val s = Stream()
        // total adds CF samples of padding so the crossfade delay is flushed out.
        val total = pcm.size + CF
        // out is rounded up to whole blocks. With 100000 samples and step 14400, total 100480
        // needs 7 blocks, which is 100800 samples.
        val out = FloatArray(((total + s.step - 1) / s.step) * s.step)
        var p = 0
        while (p < total) {
            // Samples past the input are zeros.
            val x = FloatArray(s.step) { i -> if (p + i < pcm.size) pcm[p + i] / 32768f else 0f }
            s.finish(s.feat(x, p.toLong(), false)).copyInto(out, p)
            p += s.step
            onProgress(minOf(1f, p / total.toFloat()))
        }
        // 输出比输入晚 CF 个样本：去掉开头的 CF
        return ShortArray(pcm.size) { (out[it + CF].coerceIn(-1f, 1f) * 32767).toInt().toShort() }
    }

    /** 快测：用打包的测速人声跑几块，取特征段与合成段每块平均耗时（ms，至少 1） */
    fun quickTrial(): RvcQuick {
        check(loaded) { "引擎未加载" }
        // A trial profile's block length must match the loaded BLOCK.
        trial?.let { if (it.blockMs != BLOCK * 10) throw RvcBlockMismatch(BLOCK * 10, it.blockMs) }
        val speech = BenchmarkSpeech.read48k()
        val s = Stream()
        for (k in 0 until 4) {
            // The bundled speech is read cyclically, so a short recording still fills four blocks.
            val x = FloatArray(s.step) { speech[(k * s.step + it) % speech.size] / 32768f }
            s.finish(s.feat(x, 0L, false))
            // 第一块热身，不计
            if (k == 0) { s.featNs = 0; s.synNs = 0 }
        }
        // The sums are divided by 3 because the first of the four blocks is a warm-up.
        return RvcQuick(ceil(s.featNs / 3 / 1e6).toLong().coerceAtLeast(1), ceil(s.synNs / 3 / 1e6).toLong().coerceAtLeast(1))
    }

    /**
     * 人声回放：测速人声按墙钟两遍喂进来（[RvcReplayClock]），输出按 10 ms 节拍读走，
     * 量每块就绪到推出的延迟、排队、积压与断流。
     */
    fun replayTrial(cancelled: () -> Boolean): RvcReplay {
        check(loaded) { "引擎未加载" }
        val s = Stream()
        val clock = RvcReplayClock(BenchmarkSpeech.read48k(), s.step, startupHoldMs = trial?.startupHoldMs ?: 0)
        val lags = ArrayList<Long>()
        // loop adds the stream totals into featNs and synNs, so they are zeroed first.
        drops = 0; featNs = 0; synNs = 0
        val io = object : Io {
            override fun pull(max: Int) = clock.pull(max)
            override fun push(pcm: ShortArray) {
                clock.push(pcm)
                // lags.size + 1 is the 1-based number of the block being pushed. Its lag is the
                // time from clock readiness to push.
                synchronized(lags) { lags += (System.nanoTime() - clock.readyNs(lags.size + 1L)) / 1_000_000 }
            }
        }
        // 两倍墙钟时长还没出完算跟不上，收工
        val deadline = System.nanoTime() + clock.blocks * BLOCK * 10L * 2_000_000L + 2_000_000_000L
        // The deadline is blocks × block ms × 2 plus 2 s, so 20 blocks of 300 ms allow 14 s.
        loop(io, s) { cancelled() || clock.writes >= clock.blocks || System.nanoTime() > deadline }
        if (cancelled()) throw CancellationException("测速被新的操作终止")
        val elapsed = clock.elapsedMs().coerceAtLeast(1)
        // Each lag is clamped to [0, elapsed] before the percentiles are taken.
        val sorted = synchronized(lags) { lags.map { it.coerceIn(0, elapsed) } }
        val cmp = clock.compareStartup()
        // n is at least 1, so the per-block averages below never divide by zero.
        val n = clock.writes.coerceAtLeast(1)
        return RvcReplay(
            clock.blocks, clock.writes, elapsed,
            RvcReplayClock.percentile(sorted, 0.5), RvcReplayClock.percentile(sorted, 0.95),
            clock.queueP95Ms().coerceIn(0, elapsed), drops, clock.underruns,
            "featMs=${featNs / n / 1_000_000} synMs=${synNs / n / 1_000_000} lost=${clock.inputLostSamples} signal=${clock.signal}",
            clock.outputSpanMs().coerceAtMost(elapsed), cmp?.report() ?: "",
            clock.pendingAtMixerP95Ms()?.takeIf { it > 0 }, cmp?.takeIf { it.passed }?.holdMs,
        )
    }

    /**
     * 句级（整句）推理：一段 16 kHz 音频整体过句级模型（[ModelStore.FILE_MODEL]，40 kHz，带说话人与噪声输入），
     * 检索混合与清音保护同实时。首次调用时加载模型。
     */
    @Synchronized
    fun sentence(x16: FloatArray, cfg: RvcConfig, rnd: java.util.Random): FloatArray {
        // The environment is created lazily, so sentence also works without load.
        val env = env ?: OrtEnvironment.getEnvironment().also { env = it }
        // The sentence model, its width, the base models and the file voice's index load on the
        // first call only. A missing index is ignored.
        if (full == null) {
            val f = locate(ModelStore.FILE_MODEL) ?: error(tr("还没有句级模型：先在「设置 → 模型仓库」下载"))
            full = OrtLoad.create(env, f, opts(cfg.threads))
            width = phoneWidth(full!!)
            loadBase(env, {}, cfg.threads)
            index = locate(ModelStore.voiceFile("file", INDEX))?.let { runCatching { Index(it) }.getOrNull() }
        }
        // The config overwrites semis, indexRate and protect, which live streaming also reads.
        semis = cfg.pitchShiftSemitones; indexRate = cfg.indexRate; protect = cfg.protect
        val t = x16.size / 160
        // Input shorter than 160 samples yields no frames and returns an empty array.
        if (t == 0) return FloatArray(0)
        val f0 = pitch(x16, t, semis)
        val (phone, coarse) = features(x16, t, f0, cfg.topK)
        val g = full!!; val tl = t.toLong()
        // The noise input is Gaussian with shape [1, 192, t].
        val noise = FloatArray(192 * t) { rnd.nextGaussian().toFloat() }
        val feeds = linkedMapOf(
            "phone" to OnnxTensor.createTensor(env, FloatBuffer.wrap(phone), longArrayOf(1, tl, width.toLong())),
            "phone_lengths" to OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(tl)), longArrayOf(1)),
            "pitch" to OnnxTensor.createTensor(env, LongBuffer.wrap(coarse), longArrayOf(1, tl)),
            "pitchf" to OnnxTensor.createTensor(env, FloatBuffer.wrap(f0), longArrayOf(1, tl)),
            "ds" to OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(cfg.sid.toLong())), longArrayOf(1)),
            "rnd" to OnnxTensor.createTensor(env, FloatBuffer.wrap(noise), longArrayOf(1, 192, tl)),
        )
        try {
            // Only inputs the model declares are fed. The output is fitted to t × outSampleRate /
            // 100 samples, so 100 frames at 40000 Hz give 40000. All tensors are closed in
            // finally.
            return g.run(feeds.filterKeys { it in g.inputNames }).use { fitRvcOutput((it[0] as OnnxTensor).floatBuffer.takeCopiedFloats(), t * cfg.outSampleRate / 100) }
        } finally { feeds.values.forEach { it.close() } }
    }

    /** FAISS 检索索引（IndexConvert 写出的 ATRIIDX1）：质心分组，查询时在最近两组里找 k 近邻 */
    private class Index(f: File) {
        val d: Int
        private val lists: Int
        private val offsets: IntArray
        private val cen: FloatArray
        private val vec: FloatArray

        init {
            // The whole file is memory-mapped read-only and read little-endian.
            val b = RandomAccessFile(f, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.length()) }
                .order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(8).also { b.get(it) }
            require(String(magic, Charsets.US_ASCII) == "ATRIIDX1") { "不是检索索引" }
            // The header is the list count, the dimension and the vector count. Next come lists +
            // 1 offsets, then lists × d centroid floats, then total 4-byte values, then the
            // vectors.
            lists = b.int; d = b.int; val total = b.int
            offsets = IntArray(lists + 1) { b.int }
            cen = FloatArray(lists * d).also { b.asFloatBuffer().get(it) }
            // asFloatBuffer reads without moving b. This step therefore skips the centroids just
            // read plus total 4-byte values before the vectors.
            b.position(b.position() + lists * d * 4 + total * 4)
            vec = FloatArray(total * d).also { b.asFloatBuffer().get(it) }
        }

        private fun dist(a: FloatArray, v: FloatArray, at: Int): Float {
            var s = 0f
            for (i in 0 until d) { val x = a[i] - v[at + i]; s += x * x }
            return s
        }

        /** k 近邻按 1/距离² 加权平均 */
        fun search(q: FloatArray, k: Int): FloatArray {
            // Only the two lists with the nearest centroids are searched, or fewer when the index
            // has fewer lists.
            val probe = (0 until lists).sortedBy { dist(q, cen, it * d) }.take(2)
            val hits = probe.flatMap { l -> (offsets[l] until offsets[l + 1]).map { it to dist(q, vec, it * d) } }
                .sortedBy { it.second }.take(k)
            val out = FloatArray(d)
            if (hits.isEmpty()) return q
            // dist is a squared distance, so the weight is its inverse square. Hits at 1 and 2
            // give weights 1 and 0.25, normalised to 0.8 and 0.2.
            val w = hits.map { 1.0 / (it.second * it.second + 1e-12) }; val sum = w.sum()
            hits.forEachIndexed { j, (row, _) -> val ww = (w[j] / sum).toFloat(); for (i in 0 until d) out[i] += vec[row * d + i] * ww }
            return out
        }
    }

    companion object {
        const val HUBERT = "hubert_base.onnx"
        const val NETG = "atri48_stream_netg.onnx"
        const val NETG_B50 = "atri48_stream_netg_b50_l55.onnx"
        const val INDEX = "atri48_stream_index.bin"
        /** 滑窗里块前面的上下文：0.5 s */
        private const val CTX = 24000
        /** 块间交叉淡化：10 ms */
        private const val CF = 480

        /**
         * A _b50_ model allows only 500 ms blocks, a _compat model only 300 ms, and any other
         * model 300 ms or 250 ms.
         */
        private fun blocksOf(model: String) = when {
            "_b50_" in model -> listOf(500)
            model.endsWith("_compat.onnx") -> listOf(300)
            else -> listOf(300, 250)
        }

        /**
         * These are the mel bounds used by coarse, which maps mel linearly onto 1..255. So 50 Hz
         * gives 1, 1100 Hz gives 255, and values outside that range are clamped.
         */
        private val MEL_MIN = 1127 * ln(1 + 50.0 / 700)
        private val MEL_MAX = 1127 * ln(1 + 1100.0 / 700)

        /** 音高 Hz → 1..255 的粗粒度档（mel 刻度，50 Hz 与清音为 1） */
        internal fun coarse(f: Float): Long =
            if (f <= 0f) 1L else (((1127 * ln(1 + f / 700.0)) - MEL_MIN) * 254 / (MEL_MAX - MEL_MIN) + 1).coerceIn(1.0, 255.0).toLong()

        /**
         * This interpolates linearly at fractional position p. Reading past the end repeats the
         * last sample.
         */
        private fun lerp(a: FloatArray, p: Float): Float {
            val i = p.toInt().coerceAtMost(a.size - 1); val j = (i + 1).coerceAtMost(a.size - 1)
            return a[i] + (a[j] - a[i]) * (p - i)
        }

        /** 会话有相位锁定输入 ph0 时补上（[1,1,1]，单位：周期），否则原样返回 */
        @JvmStatic
        fun withPh0(env: OrtEnvironment, s: OrtSession, inputs: Map<String, OnnxTensor>, ph0: Float): Map<String, OnnxTensor> =
            if (PhaseLock.INPUT !in s.inputNames) inputs
            else inputs + (PhaseLock.INPUT to OnnxTensor.createTensor(env, FloatBuffer.wrap(floatArrayOf(ph0)), longArrayOf(1, 1, 1)))
    }
}
