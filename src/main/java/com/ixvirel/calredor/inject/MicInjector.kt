package com.ixvirel.calredor.inject

import ai.garronex.CallProcessor

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Process

import com.ixvirel.calredor.AecDuck
import com.ixvirel.calredor.AecPreDelay
import com.ixvirel.calredor.AppFg
import com.ixvirel.calredor.CaptureClock
import com.ixvirel.calredor.ChipRule
import com.ixvirel.calredor.ChipTier
import com.ixvirel.calredor.CpuFreq
import com.ixvirel.calredor.CpuPin
import com.ixvirel.calredor.L
import com.ixvirel.calredor.LatOutput
import com.ixvirel.calredor.LatencyProbe
import com.ixvirel.calredor.LatencyStats
import com.ixvirel.calredor.LiveRvc
import com.ixvirel.calredor.MonQueue
import com.ixvirel.calredor.PerfHint
import com.ixvirel.calredor.PlayoutAligner
import com.ixvirel.calredor.RvcDefaultPin
import com.ixvirel.calredor.RvcSched
import com.ixvirel.calredor.RvcScheduleTrial
import com.ixvirel.calredor.RvcSessionTier
import com.ixvirel.calredor.RvcTierOverload
import com.ixvirel.calredor.RvcTierStep
import com.ixvirel.calredor.RvcTierTrial
import com.ixvirel.calredor.RvcSpeechGate
import com.ixvirel.calredor.SlowAppInfo
import com.ixvirel.calredor.SoftAec
import com.ixvirel.calredor.TrackClock
import com.ixvirel.calredor.nextRvcTier
import com.ixvirel.calredor.link.LinkMonitor
import com.ixvirel.calredor.tr

import kotlin.math.pow

/**
 * 实时变声注入引擎：收麦克风，过处理链，经 shell 注入服务（[ShellInject]）送进正在录音的目标应用的麦克风输入。
 *
 * 采集线程每 10 ms 一跳：时间戳去抖（CaptureClock）→ 外放耳返时回声消除（SoftAec；参考信号由 PlayoutAligner
 * 按耳返已播到的位置对齐，AecPreDelay 调预延迟，AecDuck 压残余回声）→ 声纹聚焦（[focus]）→ 输入增益与 SoftAgc →
 * AI 模式交给 LiveRvc（输入环 → 引擎 → 后期效果链 → 输出环），效果模式就地变调 + 效果链。
 *
 * 注入线程每 10 ms 混一帧写给注入端：AI 输出经 RvcPlayout 起播与缓冲、积压按档位剪静音，效果输出，
 * 传音收到的声音（RxRateTracker 按 RvcQueueValley 的队列谷值追时钟漂移），[play] 送进来的声音。
 * 开着耳返（传音页的耳返模式）时同一帧经 MonQueue 配速送进耳返 AudioTrack，LinkMonitor 让出本地回放。
 *
 * 统计：[perfRtf] / [perfEst] / [perfBlk]、[latStats]（前后台分开）、慢应用 [slowApp]（SlowAppTracker）；
 * AI 块的耗时同时喂调度试验（RvcScheduleTrial，自动调度时在 27 版与 PR #3 之间 A/B）与 ADPF（PerfHint）。
 */
object MicInjector {
    private const val SR = 48000
    private const val HOP = 480
    /** AI 输出起播深度：20 ms */
    private const val BASE = HOP * 2
    /** 传音接收要保持的队列深度：40 ms */
    private const val RX_WANT = HOP * 4
    /** 慢应用统计窗：5 s */
    private const val WINDOW_MS = 5000L

    /** 注入端上报的系统状态：温度（°C） */
    class SysStat(val temp: Float)

    /**
     * 一次实时变声的设置：[mode] 0 AI 音色、1 普通音色、2 声卡；[chain] 为效果模式的效果链、AI 模式的后期效果链
     * （AiPostFx.compose）；[rvc] 为 AI 模式调好参数的引擎（由这里加载、启动、释放）；[schedMode] / [backlog] 见 RvcSched；
     * [profiled] = 引擎按测速记下的配置加载，[holdMs] 为它的起播保持窗（0 = 没有）；
     * [voice]、[tier]、[featTh] / [synTh] 与 [larger]（装了 500 ms 块的省电模型）供自动档换档。
     */
    class Setup(
        val mode: Int, val semis: Float, val gainDb: Float, val chain: FloatArray,
        val rvc: LiveRvc? = null, val schedMode: Int = RvcSched.AUTO, val backlog: Int = 0,
        val profiled: Boolean = false, val holdMs: Int = 0,
        val voice: String = "", val tier: Int = 0, val featTh: Int = 0, val synTh: Int = 0, val larger: Boolean = false,
    )

    @Volatile var liveOn = false
        private set
    /** 实时率（每块耗时 / 块长，平滑）；< 0 = 没在 AI 变声 */
    @Volatile var perfRtf = -1f
        private set
    /** 估计端到端延迟 ms */
    @Volatile var perfEst = 0L
        private set
    /** AI 块长 ms；0 = 没在 AI 变声 */
    @Volatile var perfBlk = 0
        private set
    /** AI 引擎的配置说明（模型、块长、后端、线程） */
    @Volatile var backend = ""
        private set
    val latStats = LatencyStats()
    @Volatile var slowApp: SlowAppInfo? = null
        private set
    /** 声纹聚焦（Garronex）：开着时麦克风先过它再进处理链（晚 20 ms）；换上新的或 null 时关掉旧的 */
    @Volatile var focus: CallProcessor? = null
        set(p) { val old = field; field = p; if (old !== p) old?.close() }

    private var app: Context? = null
    private val lock = Any()
    /** 在跑的设置（AI 模式带引擎）：[start] 换上 */
    @Volatile var setup: Setup? = null
        private set
    @Volatile private var chain = FloatArray(0)
    @Volatile private var chainVer = 0
    @Volatile private var semis = 0f
    private var cap: Thread? = null
    private var mix: Thread? = null
    private var mon: Thread? = null
    @Volatile private var monitorOn = false

    private val inRing = ShortRing(SR * 2)
    private val rvcRing = ShortRing(SR * 4)
    private val fxRing = ShortRing(SR)
    private val rxRing = ShortRing(SR * 2)
    private val soundRing = ShortRing(SR * 600)
    private val monRing = ShortRing(SR)
    private var playout = RvcPlayout()
    private val valley = RvcQueueValley()
    private val rxValley = RvcQueueValley()
    private val rxRate = RxRateTracker(rxRing)
    @Volatile private var rxLastMs = 0L
    @Volatile private var generation = 0
    private val aligner = PlayoutAligner(SR)
    @Volatile private var monTrack: AudioTrack? = null

    /** 记下应用上下文：[appLabel]、传音注入与 [play] 要用 */
    fun attach(ctx: Context) { app = ctx.applicationContext }

    /** 注入端读到的系统温度；读不到为 null */
    fun sysStat(): SysStat? = ShellInject.temp()?.let { SysStat(it) }

    /** 已安装应用的名字；查不到时原样返回包名 */
    fun appLabel(pkg: String): String = runCatching {
        val pm = app!!.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /** 实时变声的切换记录（live 配置里 switch_ 开头的键）：清掉，返回给用户的说明 */
    fun clearSwitchRecords(ctx: Context): String {
        val p = livePrefs(ctx)
        val keys = p.all.keys.filter { it.startsWith("switch_") }
        p.edit().apply { keys.forEach { remove(it) } }.apply()
        L.i("已清除 ${keys.size} 条切换记录")
        return if (keys.isEmpty()) tr("没有切换记录") else tr("已清除 {0} 条切换记录", keys.size)
    }

    /** 实时变声自己的配置文件 "live"（备份时按此名导出） */
    fun livePrefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("live", Context.MODE_PRIVATE)

    /**
     * 开始：AI 模式先加载引擎（缺模型等抛出，由调用方报告），再开麦克风；[onStage] 收加载阶段文字。
     * 已在运行时什么也不做。
     */
    fun start(ctx: Context, s: Setup, onStage: (String) -> Unit) {
        synchronized(lock) { if (liveOn) return }
        attach(ctx)
        latStats.reset(); perfRtf = -1f; perfEst = 0; perfBlk = 0; backend = ""; slowApp = null
        setup = s; update(s.chain, s.semis)
        inRing.clear(); rvcRing.clear(); fxRing.clear(); monRing.clear(); valley.reset(); playout = RvcPlayout()
        s.rvc?.let { try { startRvc(it, s, onStage) } catch (e: Throwable) { stopRvc(it); throw e } }
        val ar = try { record() } catch (e: Throwable) { s.rvc?.let { stopRvc(it) }; throw e }
        synchronized(lock) {
            liveOn = true
            monitorOn = LinkMonitor.mode != LinkMonitor.MODE_OFF
            cap = Thread({ capture(ar, s) }, "mic-cap").also { it.start() }
            if (monitorOn) { LinkMonitor.shellActive(true); mon = Thread(::monitor, "mic-mon").also { it.start() } }
            mixer()
        }
        L.i("实时变声开始：${modeLabel(s.mode)} 音调 ${s.semis} 增益 ${s.gainDb} dB" + (if (monitorOn) " 耳返" else "") +
            (if (backend.isNotEmpty()) " $backend" else ""))
    }

    /** 停止：关麦克风、停引擎；注入端在没有别的声音要送时关闭 */
    fun stop() {
        val s = synchronized(lock) {
            if (!liveOn) return
            liveOn = false
            setup
        }
        listOfNotNull(cap, mon).forEach { runCatching { it.join(2000) } }
        cap = null; mon = null
        focus = null
        s?.rvc?.let { stopRvc(it) }
        if (monitorOn) LinkMonitor.shellActive(false)
        perfRtf = -1f; perfBlk = 0
        L.i("实时变声停止")
    }

    /** 变声中改效果链或音调：下一跳生效 */
    fun update(chain: FloatArray, semis: Float) {
        this.chain = chain.copyOf(); this.semis = semis; chainVer++
        setup?.rvc?.semis = semis
    }

    /** 把一段 48 kHz 单声道 16 位声音送进目标应用的麦克风（与变声叠加）；没在变声也照送 */
    fun play(pcm: ShortArray) {
        soundRing.write(pcm, 0, pcm.size)
        synchronized(lock) { mixer() }
    }

    /** 传音收到的声音：送进目标应用的麦克风 */
    fun injectRx(pcm: ShortArray) {
        if (app == null) return
        rxLastMs = System.currentTimeMillis()
        rxRing.write(pcm, 0, pcm.size)
        synchronized(lock) { mixer() }
    }

    /** 正在注入传音收到的声音 */
    val rxActive: Boolean get() = System.currentTimeMillis() - rxLastMs < 500

    private fun modeLabel(m: Int) = when (m) { 0 -> "AI 音色"; 1 -> "普通音色"; else -> "声卡" }

    private fun record(): AudioRecord {
        val min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val ar = AudioRecord(MediaRecorder.AudioSource.MIC, SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, SR / 5))
        if (ar.state != AudioRecord.STATE_INITIALIZED) { ar.release(); error(tr("麦克风打不开")) }
        return ar
    }

    // ── 采集与处理链 ─────────────────────────────────────────────────────────

    private fun capture(ar: AudioRecord, s: Setup) {
        val clock = CaptureClock()
        val hop = ShortArray(HOP)
        val f = FloatArray(HOP)
        val gain = 10f.pow(s.gainDb / 20f)
        val agc = SoftAgc().apply { start(targetDb, 0f) }
        val shift = PitchShifter(SR)
        val fx = FxChain(SR)
        val echo = Echo()
        var ver = -1
        capTid = Process.myTid()
        try {
            ar.startRecording()
            while (liveOn) {
                var got = 0
                while (got < HOP && liveOn) {
                    val k = ar.read(hop, got, HOP - got)
                    if (k <= 0) error(tr("麦克风读取失败（{0}）", k))
                    got += k
                }
                if (!liveOn) break
                capNs = clock.frame(System.nanoTime())
                echo.hop(hop)
                focus?.process(hop, SR)
                for (i in 0 until HOP) hop[i] = (hop[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
                agc.process(hop, HOP)
                if (s.mode == 0) { inRing.write(hop, 0, HOP); continue }
                if (ver != chainVer) { ver = chainVer; fx.set(chain) }
                val ratio = 2f.pow(semis / 12f)
                for (i in 0 until HOP) f[i] = if (ratio != 1f) shift.process(hop[i] / 32768f, ratio) else hop[i] / 32768f
                fx.process(f, HOP)
                for (i in 0 until HOP) hop[i] = (f[i].coerceIn(-1f, 1f) * 32767).toInt().toShort()
                fxRing.write(hop, 0, HOP)
            }
        } catch (e: Throwable) {
            // 停止要等本线程退出：交给另一个线程
            if (liveOn) { L.e("实时变声采集出错", e); Thread(::stop).start(); onFault?.invoke(e.message ?: e.javaClass.simpleName) }
        } finally {
            runCatching { ar.stop() }; ar.release(); echo.release()
        }
    }

    /** 采集或注入出错停下时回调（界面据此改状态）；参数是原因 */
    @Volatile var onFault: ((String) -> Unit)? = null
    @Volatile private var capNs = 0L
    @Volatile private var capTid = 0
    @Volatile private var mixTid = 0

    /**
     * 回声消除：只在耳返从扬声器外放时有回声可消。参考信号是耳返已播到的位置往前 AecPreDelay.preMs，
     * SoftAec 消掉后 AecDuck 视 ERLE 再压低残余回声。
     */
    private class Echo {
        private val aec = SoftAec { lv, msg -> if (lv == 'E') L.w(msg) else L.i(msg) }
        private val duck = AecDuck()
        private val pre = AecPreDelay()
        private val ref = ShortArray(HOP)
        private val out = ShortArray(HOP)
        private var seq = 0
        private var n = 0L
        private val on = monitorOn && app?.let { LatencyProbe.output(it) == LatOutput.SPEAKER } == true
        private val ts = AudioTimestamp()

        fun hop(x: ShortArray) {
            if (!on) return
            val played = monTrack?.let { t ->
                if (t.getTimestamp(ts)) TrackClock.framesAt(ts.framePosition, ts.nanoTime, System.nanoTime(), SR, aligner.written) else -1L
            } ?: -1L
            synchronized(aligner) {
                aligner.read(ref, HOP, if (played < 0) -1 else played - pre.preMs * SR / 1000, smooth = true)
            }
            val refDb = AecDuck.levelDb(ref, HOP); val micDb = AecDuck.levelDb(x, HOP)
            aec.render(ref, HOP)
            if (aec.process(x, out)) out.copyInto(x)
            if (aec.metricSeq != seq) {
                seq = aec.metricSeq
                if (pre.step(aec.lastDelayMs, aec.lastErle, refDb > -50f, true)) L.i("AEC 预延迟：${pre.lastWhy}")
            }
            if (duck.step(refDb, micDb, if (aec.ready) aec.lastErle else 0f, true))
                L.i("AEC 残余回声压低 ${if (duck.engaged) "接管" else "释放"}")
            if (duck.gainDb < 0f) { val g = 10f.pow(duck.gainDb / 20f); for (i in x.indices) x[i] = (x[i] * g).toInt().toShort() }
            if (++n % 1000 == 0L) aec.report()?.let { L.i("AEC：$it") }
        }

        fun release() { if (on) { aec.report()?.let { L.i("AEC：$it") }; aec.release() } }
    }

    // ── AI：LiveRvc ─────────────────────────────────────────────────────────

    private var perf: PerfHint? = null
    private var sched: RvcScheduleTrial? = null
    @Volatile private var pr3 = false
    /** 调度试验切到了另一条路径（试验中或已保留） */
    @Volatile private var schedCand = false
    @Volatile private var backlog = 0
    private var blockId = 0L
    private var cutBlocks = 0L
    private val works = ArrayList<Long>()
    private var winStart = 0L
    private var winBlocks = 0L; private var winDrops = 0L; private var winGated = 0L; private var winUnder = 0L
    private val tracker = SlowAppTracker()

    /** 天玑机型：自动调度走 PR #3 */
    val mediaTek: Boolean by lazy {
        ChipRule.classify(if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER else null,
            if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null, Build.HARDWARE, Build.BOARD) == ChipTier.MEDIATEK
    }

    private fun startRvc(r: LiveRvc, s: Setup, onStage: (String) -> Unit) {
        pr3 = RvcSched.usePr3(s.schedMode, mediaTek)
        backlog = s.backlog
        sched = if (s.schedMode == RvcSched.AUTO) RvcScheduleTrial() else null
        schedCand = false
        val pin = RvcDefaultPin.plan(mediaTek, s.profiled, true, false, false) { CpuPin.bigCores() }
        L.i("RVC 调度：${RvcSched.label(s.schedMode)} → ${RvcSched.pathLabel(pr3)}，积压 ${backlog + 1} 块；绑核：${pin.reason}")
        val mine = ++generation
        r.io = object : LiveRvc.Io {
            private val fx = FxChain(SR)
            private var ver = -1
            override fun pull(max: Int) = inRing.pullForSession(max) { liveOn && generation == mine }
            override fun push(pcm: ShortArray) {
                if (ver != chainVer) { ver = chainVer; fx.set(chain) }
                val f = FloatArray(pcm.size) { pcm[it] / 32768f }
                fx.process(f, f.size)
                for (i in pcm.indices) pcm[i] = (f[i].coerceIn(-1f, 1f) * 32767).toInt().toShort()
                rvcRing.write(pcm, 0, pcm.size)
            }
        }
        r.blockTrace = { _, len, gate, t0, tExit, cut -> onBlock(r, len, gate, t0, tExit, cut) }
        r.load(onStage)
        overload.clear(); tierTrial.reset(); stepped = false
        // 切换记录：本音色上次自动换到省电档并保留了，这次直接用
        livePrefs(app!!).getString("switch_${s.voice}", null)?.split('|')?.takeIf { it.size == 3 }?.let { (from, to, ms) ->
            val t = RvcSessionTier(from, to, ms.toIntOrNull() ?: 0)
            if (t.applies(r.benchSummary.substringBefore(' '), s.tier, s.profiled, false, s.larger && to == LiveRvc.NETG_B50)) {
                L.i("按切换记录：$from → $to")
                r.tune(2, r.gateDb, s.featTh, s.synTh); r.release(); r.load(onStage); stepped = true
            }
        }
        perfBlk = r.BLOCK * 10; backend = r.benchSummary
        blockId = 0; cutBlocks = 0; works.clear(); winStart = System.currentTimeMillis(); tracker.clear()
        winBlocks = 0; winDrops = 0; winGated = 0; winUnder = 0
        perf = PerfHint { app }.also { it.start(emptyList(), emptyList(), target(), RvcSched.pathLabel(pr3)) }
        r.start()
    }

    private fun stopRvc(r: LiveRvc) {
        r.blockTrace = null
        synchronized(tierLock) { runCatching { r.stop() }; runCatching { r.release() } }
        perf?.close(); perf = null
    }

    /** ADPF 目标耗时：一块的时长；PR #3 调度收紧到八成 */
    private fun target(): Long = perfBlk * 1_000_000L * (if (RvcSched.defaultAdpfTight(pr3)) 8 else 10) / 10

    /** 一块推出：实时率、延迟、统计、调度试验、ADPF、慢应用窗 */
    private fun onBlock(r: LiveRvc, len: Long, gate: Any?, t0: Long, tExit: Long, cut: Boolean) {
        val now = System.currentTimeMillis()
        val work = tExit - t0
        val blk = perfBlk.coerceAtLeast(10)
        val rtf = work / 1e6f / blk
        perfRtf = if (perfRtf < 0f) rtf else perfRtf * 0.8f + rtf * 0.2f
        // 这一块的延迟：引擎里的（块长 + 淡化 + 计算）+ 排在它前面的输出 + 采集一跳
        perfEst = r.lagMs + (rvcRing.size() - len).coerceAtLeast(0) * 1000L / SR + 10
        if (cut) cutBlocks++
        latStats.add(now, AppFg.fg, perfEst, perfRtf, cutBlocks, playout.underruns)
        perf?.report(work, target(), listOf(Process.myTid()), listOf(capTid, mixTid).filter { it != 0 })
        tierStep(r, now, blk, work / 1_000_000, cut)
        // 输入持续积压时试另一条调度路径（ADPF 松紧随之变），变快且不多丢才保留
        blockId++
        sched?.observe(blockId, now, blk, schedCand, inRing.stats().overwritten + cutBlocks * blk * 48,
            inRing.size() > blk * 48)?.let { res ->
            if (res.action != RvcScheduleTrial.Action.KEEP) { schedCand = !schedCand; pr3 = !pr3 }
            L.i("RVC 调度试验：${res.action} ${res.reason} 基线 ${res.baselineMs}ms 实测 ${res.observedMs}ms → ${RvcSched.pathLabel(pr3)}")
        }
        synchronized(works) {
            works += work / 1_000_000
            winBlocks++; if (cut) winDrops++
            if (gate == RvcSpeechGate.Decision.QUIET) winGated++
            if (now - winStart < WINDOW_MS) return
            val big = CpuFreq.bigNow()
            val under = playout.underruns
            val w = TargetWindow(ShellInject.target ?: "", now - winStart, winBlocks, winDrops, winGated, under - winUnder,
                SlowAppTracker.median(works.map { it.toInt() }).toLong(), 0L, blk, big?.first ?: -1, big?.second ?: -1f,
                if (AppFg.fg) "fg" else "bg", !pr3)
            if (tracker.update(w)) L.w("目标应用 ${w.pkg} 疑似被限频：丢块 ${w.dropPct}%")
            slowApp = SlowAppInfo.parse(tracker.statusValue())
            winStart = now; winBlocks = 0; winDrops = 0; winGated = 0; winUnder = under; works.clear()
        }
    }

    private val overload = RvcTierOverload()
    private val tierTrial = RvcTierTrial(SR)
    private var tierBefore: RvcTierOverload.Snapshot? = null
    /** 本次已换过档（或按记录换了）：不再试 */
    @Volatile private var stepped = false

    /**
     * 自动档换档：标准块（300 ms）持续超时（RvcTierOverload）且还有更大的块（nextRvcTier）时，
     * 换 500 ms 块的省电模型试一试（RvcTierTrial 对比前后每秒出的音频与丢的输入）：更快就保留并记下（切换记录），
     * 否则换回（只在数据不足且原档本已过载时保持）。
     */
    private fun tierStep(r: LiveRvc, now: Long, blk: Int, workMs: Long, cut: Boolean) {
        val s = setup ?: return
        overload.block(now, blk, workMs)
        if (cut) overload.trouble(now)
        val nowNs = System.nanoTime()
        tierTrial.observe(blockId, nowNs, blk, inRing.stats().overwritten + cutBlocks * blk * 48)?.let { d ->
            val keep = d.keep || RvcTierOverload.hold(d.reason, tierBefore)
            L.i("RVC 换档试验：${d.reason} 每秒出 ${d.before.audioMsPerSecond} → ${d.after?.audioMsPerSecond ?: "?"} ms，" +
                if (keep) "保留省电档" else "换回")
            if (d.keep) livePrefs(app!!).edit().putString("switch_${s.voice}", "${tierFrom}|${LiveRvc.NETG_B50}|500").apply()
            if (!keep) Thread({ retier(r, s.tier) }, "rvc-tier").start()
            return
        }
        if (s.tier != 0 || s.profiled || stepped || !s.larger || nextRvcTier(0, false, blk) != RvcTierStep.LARGER_MODEL) return
        val before = overload.snapshot(now, blk)
        val ref = tierTrial.reference(nowNs) ?: return
        if (!before.overloaded) return
        L.w("RVC 跟不上 ${blk}ms 块：${before.line()}，试 500 ms 块")
        stepped = true; tierBefore = before; tierFrom = r.benchSummary.substringBefore(' ')
        tierTrial.begin(ref)
        Thread({ retier(r, 2) }, "rvc-tier").start()
    }

    private var tierFrom = ""
    private val tierLock = Any()

    /** 引擎换档重载（不能在引擎自己的线程里做：停止要等它退出） */
    private fun retier(r: LiveRvc, tier: Int) {
        val s = setup ?: return
        synchronized(tierLock) {
            if (!liveOn) return
            runCatching {
                r.stop(); r.tune(tier, r.gateDb, s.featTh, s.synTh); r.release(); r.load {}
                perfBlk = r.BLOCK * 10; backend = r.benchSummary
                if (liveOn) r.start()
            }.onFailure { L.e("RVC 换档失败", it) }
        }
    }

    // ── 注入与耳返 ─────────────────────────────────────────────────────────

    /** 有声音要送（变声中、传音在收、还有没送完的声音）时保证注入线程在跑；调用方持有 [lock] */
    private fun mixer() {
        if (mix?.isAlive == true) return
        val ctx = app ?: return
        mix = Thread({ mixLoop(ctx) }, "mic-inject").also { it.start() }
    }

    private fun mixLoop(ctx: Context) {
        mixTid = Process.myTid()
        ShellInject.open(ctx, SR)
        val frame = ShortArray(HOP); val tmp = ShortArray(HOP); val acc = IntArray(HOP)
        var rxWas = false
        try {
            while (true) {
                val s = setup
                val live = liveOn
                val rx = rxActive
                // 在锁里重读：开始变声、送声音与这里的收尾不会错过彼此
                synchronized(lock) { if (!liveOn && !rxActive && soundRing.size() == 0) { mix = null; return } }
                acc.fill(0)
                if (live && s != null) {
                    val now = System.nanoTime()
                    val n = if (s.mode == 0) playout.read(rvcRing, tmp, BASE, perfBlk * 48, generation, s.holdMs, now)
                            else fxRing.read(tmp, 0, HOP)
                    for (i in 0 until n) acc[i] += tmp[i]
                    if (s.mode == 0) trimBacklog(now)
                    else perfEst = 10L + fxRing.size() * 1000L / SR
                }
                if (rx) {
                    val v = rxValley.observe(System.nanoTime(), rxRing.size(), true)
                    if (v >= 0) rxRate.update(v, RX_WANT)
                    val n = rxRate.read(tmp, HOP)
                    for (i in 0 until n) acc[i] += tmp[i]
                } else if (rxWas) { rxRate.reset(true); rxValley.reset(); rxRing.clear() }
                rxWas = rx
                val k = soundRing.read(tmp, 0, HOP)
                for (i in 0 until k) acc[i] += tmp[i]
                for (i in 0 until HOP) frame[i] = acc[i].coerceIn(-32768, 32767).toShort()
                if (live && monitorOn) monRing.write(frame, 0, HOP)
                ShellInject.write(frame, HOP)
            }
        } catch (e: Throwable) {
            L.e("注入出错", e)
            synchronized(lock) { mix = null }
            if (liveOn) { Thread(::stop).start(); onFault?.invoke(e.message ?: e.javaClass.simpleName) }
        } finally { ShellInject.close() }
    }

    /** AI 输出积压超过档位（积压 backlog+1 块）时，按队列谷值剪掉多出来的静音 */
    private fun trimBacklog(now: Long) {
        val v = valley.observe(now, rvcRing.size(), playout.primed)
        val keep = (backlog + 1) * perfBlk * 48
        if (v < 0 || v <= keep) return
        val cut = rvcRing.compressSilence(BASE, v - keep, HOP, -50f, HOP * 2, HOP, 48)
        if (cut > 0) { valley.trimmed(cut); L.m("RVC 积压剪掉静音 ${cut / 48}ms") }
    }

    /** 耳返：注入的声音经 MonQueue 配速写进 AudioTrack；写出去的同时记进 PlayoutAligner，作回声消除的参考 */
    private fun monitor() {
        val t = runCatching {
            AudioTrack.Builder().setAudioFormat(AudioFormat.Builder().setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), HOP * 8))
                .build()
        }.onFailure { L.e("耳返打不开", it) }.getOrNull() ?: return
        val q = MonQueue()
        val buf = ShortArray(HOP)
        var under = false
        synchronized(aligner) { aligner.reset() }
        monTrack = t
        try {
            t.play()
            while (liveOn) {
                q.plan(monRing.size().toLong(), under, HOP)
                if (q.skip > 0) monRing.trimTo(monRing.size() - q.skip)
                if (q.prefill > 0) {
                    val z = ShortArray(q.prefill); t.write(z, 0, z.size)
                    synchronized(aligner) { aligner.writeZeros(z.size) }
                }
                val n = monRing.read(buf, 0, HOP)
                under = n < HOP
                if (n == 0) { Thread.sleep(5); continue }
                buf.fill(0, n, HOP)
                t.write(buf, 0, HOP, AudioTrack.WRITE_BLOCKING)
                synchronized(aligner) { aligner.write(buf, 0, HOP) }
            }
        } finally {
            monTrack = null
            runCatching { t.stop() }; t.release()
        }
    }
}
