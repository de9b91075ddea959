/*
 * Keeps all link state for sending, receiving, discovery and pairing in one StateFlow that is
 * changed through upd, and stores options and saved devices in Prefs. init must run first: it
 * loads settings and starts a half-second poll thread that folds transport statistics into the
 * state and cleans up sends that closed on their own. Each send attempt runs on its own worker
 * thread, and the txGen counter makes stale attempts exit. Receiving serves either protocol and
 * can start a voice-changing node for the peer. mDNS advertises the receiver and resolves found
 * services one at a time, and the foreground service runs while txOn or rxOn is set.
 */
package com.ixvirel.calredor.link

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build

import com.ixvirel.calredor.L
import com.ixvirel.calredor.Prefs
import com.ixvirel.calredor.Voiceprint
import com.ixvirel.calredor.inject.MicInjector
import com.ixvirel.calredor.tr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

import java.util.ArrayDeque

/**
 * 传音中枢：发送、接收、发现与配对的状态都归这里（[LinkState]）。
 * 自有协议（CalreDor Link，proto 0）与 MicYou（proto 1）两条线，麦克风推流、接收耳返、为对方变声的节点、mDNS、已存设备。
 */
object LinkHub {
    /** 为对方变声的引擎：对方的声音经 [feed] 喂进来，变声结果交给 [start] 的 out（VcEngineAdapter 用 LiveRvc 实现）。 */
    interface VcEngine {
        val voice: String
        var onBlock: ((Long, Long, Long, Long, Boolean, Long) -> Unit)?
        val blockMs: Int
        val lagMs: Int
        fun start(onStage: (String) -> Unit, out: (ShortArray) -> Unit)
        fun feed(pcm: ShortArray, endPos: Int)
        fun stop()
        /**
         * The returned string is stored as vcNodeLine in applyNodeCfg.
         */
        fun configure(denoise: Boolean, gateOn: Boolean, vp: MmVcVp?): String
    }

    /** 为对方变声的节点：服务的会话、引擎与计时；[produced] = 引擎已交出的样本数（计时水位）。 */
    class VcNode(val ses: MmSession, val engine: VcEngine) {
        val timing = MmVcNodeTiming()
        @Volatile var produced = 0L
        /**
         * Starts as LOADING, becomes RUNNING or FAILED on the engine start thread, and poll
         * reports it to the peer every second.
         */
        @Volatile var stat = MmVcStat.LOADING
    }

    /** 造变声引擎（MainViewModel 接上 VcEngineAdapter）；null = 本机不能为对方变声。 */
    @Volatile var engineMaker: (() -> VcEngine)? = null

    /**
     * Everything that reaches prefs or nsd needs init to have run first. syncService and
     * onForeground check for this and return early.
     */
    private lateinit var app: Context
    private val prefs get() = Prefs.main(app)
    private val _state = MutableStateFlow(LinkState())
    val state: StateFlow<LinkState> = _state

    /** 当前协议：0 = CalreDor 自有协议（加密），其余 = MicYou（明文）。 */
    val proto: Int get() = _state.value.proto

    /**
     * MutableStateFlow.update retries f on contention, so f may run more than once and should only
     * copy state.
     */
    fun upd(f: (LinkState) -> LinkState) = _state.update(f)

    private fun log(msg: String) = L.i("传音：$msg")

    // ── 配置 ───────────────────────────────────────────────────────────────

    /** 读配置与已存设备，接上 Tailscale，起状态轮询。主界面创建时调（MainActivity.onCreate）。 */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        val p = prefs
        // The pairing code is generated and stored only once. newCode replaces it later.
        val code = p.getString("link_code", null) ?: MmCrypto.newPairingCode().also { p.edit().putString("link_code", it).apply() }
        upd { it.copy(name = deviceName(), code = code, saved = loadSaved(), proto = p.getInt("link_proto", 0),
            opus = p.getBoolean("link_opus", true), tcpOnly = p.getBoolean("link_tcp", false), auto = p.getBoolean("link_auto", true),
            plainOn = p.getBoolean("link_plain", false), vcRemote = p.getBoolean("link_vc_req", false),
            vcAuto = p.getBoolean("link_vc_node", true), monMode = p.getInt("link_mon", LinkMonitor.MODE_OFF),
            rxWant = p.getBoolean("link_rx", false)) }
        LinkMonitor.mode = _state.value.monMode
        refreshIps()
        LinkTailscale.init(app)
        // Only one poll thread is ever started. Exceptions from poll are swallowed so the loop
        // keeps running.
        if (ticker == null) ticker = Thread({ while (true) { Thread.sleep(500); runCatching { poll() } } }, "link-poll").apply { isDaemon = true; start() }
    }

    /** 本机 16 字节设备 id（配对链接里的 32 位十六进制），首次用时生成并存下。 */
    private fun deviceId(): ByteArray {
        // 16 random bytes are stored as 32 hex characters. Two characters are decoded per byte, so
        // "0a" gives 10.
        val hex = prefs.getString("link_dev_id", null) ?: MmNet.hex(MmCrypto.random(16)).also { prefs.edit().putString("link_dev_id", it).apply() }
        return ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun deviceName(): String = "CalreDor-${Build.MODEL}"

    /** 改选项：更新状态、存入 Prefs；正在进行的会话即时跟上（意图、耳返），换协议时重开接收与发现。 */
    fun setOpts(f: (LinkState) -> LinkState) {
        val old = _state.value
        upd(f)
        val st = _state.value
        // Every option is written back on each call, whether or not it changed.
        prefs.edit().putInt("link_proto", st.proto).putBoolean("link_opus", st.opus).putBoolean("link_tcp", st.tcpOnly)
            .putBoolean("link_auto", st.auto).putBoolean("link_plain", st.plainOn).putBoolean("link_vc_req", st.vcRemote)
            .putBoolean("link_vc_node", st.vcAuto).putInt("link_mon", st.monMode).apply()
        LinkMonitor.mode = st.monMode
        if (st.monMode == LinkMonitor.MODE_OFF) LinkMonitor.stop()
        // A running send takes the new intent at once. For example, turning on vcRemote adds
        // CAP_VC_REQ and CAP_RECV.
        txSes?.updateIntent(txIntent())
        if (!st.vcAuto) stopVcNode(tr("本机已关闭为对方变声"))
        vcNode?.let { applyNodeCfg(it) }
        // startReceive stops the old listener itself. Discovery is restarted only if it was
        // active, so it searches for the new protocol's service type.
        if (st.proto != old.proto) {
            if (st.rxOn) startReceive()
            if (discL != null) { stopDiscovery(); discover() }
        }
    }

    /** 换一个配对码（已连上的不受影响）。 */
    fun newCode() {
        val c = MmCrypto.newPairingCode()
        prefs.edit().putString("link_code", c).apply()
        upd { it.copy(code = c) }
    }

    /** 本端意图：发；请对方代为变声时也收回传。 */
    private fun txIntent() = MmLink.CAP_SEND or (if (_state.value.vcRemote) MmLink.CAP_VC_REQ or MmLink.CAP_RECV else 0)

    /** 接收端意图：收；肯为对方变声时声明节点能力。 */
    private fun rxIntent() = MmLink.CAP_RECV or (if (_state.value.vcAuto) MmLink.CAP_VC_NODE else 0)

    /**
     * extra adds role-specific caps: CAP_MON for the receiver, and CAP_MON_REQ for a sender whose
     * monitor is on.
     */
    private fun cfg(intent: Int, extra: Int) = MmLinkConfig(deviceId(), deviceName(), "android", intent,
        preferCodec = if (_state.value.opus) MmLink.CODEC_OPUS else MmLink.CODEC_PCM16,
        plainInTunnel = _state.value.plainOn, extraCaps = extra)

    fun refreshIps() {
        val a = MmNet.localAddrs()
        // Both the full addresses and their IP strings are published. localIps and pairUri read
        // the strings.
        upd { it.copy(addrs = a, ips = a.map { x -> x.ip }) }
    }

    fun localIps(): Collection<String> = _state.value.ips

    /** 本机的配对链接（接收端显示成二维码，也可复制发给对方）。 */
    fun pairUri() = MmPairUri(_state.value.ips, MmLink.DEFAULT_PORT, _state.value.code, MmNet.hex(deviceId()), deviceName())

    // ── 发送 ───────────────────────────────────────────────────────────────

    @Volatile private var tx: LinkTx? = null
    /**
     * Only set for protocol 0 sessions. It is cleared whenever tx is dropped, so poll never
     * reports a stale session.
     */
    @Volatile private var txSes: MmSession? = null
    @Volatile private var txGen = 0
    val vcTiming = MmVcTiming()

    /** 正在请求对方代为变声（计时、耳返回传按它走）。 */
    val vcReqNow: Boolean get() = _state.value.vcRemote && tx != null

    /** 连到 host:port 并推麦克风：自有协议用 [code] 配对，MicYou 直接连。后台连接，结果写进状态。 */
    fun startSend(host: String, port: Int, code: String, label: String = host) {
        stopSend(user = false)
        // Bumping txGen retires any older worker. The captured gen identifies this attempt in
        // every later check.
        val gen = ++txGen
        // The protocol is captured here, so a setOpts change during connecting does not affect
        // this attempt.
        val p = proto
        upd { it.copy(txOn = true, txConnected = false, txTarget = label, txPhase = 1, txError = false,
            txStatus = tr("正在连接 {0}…", "$host:$port")) }
        syncService()
        Thread({
            var ses: MmSession? = null; var lt: LinkTx? = null
            try {
                // Protocol 0 keys the saved device by the peer's device id from its hello. MicYou
                // has no id or code, so its key is "host:port".
                val (t, d) = if (p == 0) {
                    val s = MmLinkClient.connect(host, port, cfg(txIntent(), if (_state.value.monMode != LinkMonitor.MODE_OFF) MmLink.CAP_MON_REQ else 0),
                        code, _state.value.tcpOnly, TxSessionListener(), ::log)
                    ses = s
                    s.localBufMs = { LinkMonitor.latencyMs.coerceAtLeast(0) }
                    // Each send reports its stream position to vcTiming. Any mark that results
                    // goes to the peer, so the remote voice-change delay can be measured.
                    s.txHook = { pos, now -> if (vcReqNow) vcTiming.onSend(pos, now)?.let { s.sendVcMark(it) } }
                    vcTiming.reset()
                    // The voiceprint counts as enabled only in mode 1 with stored data. Otherwise
                    // an empty embedding is sent with on = false.
                    if (_state.value.vcRemote) Voiceprint.load(app).let { d -> s.sendVcVp(MmVcVp(Voiceprint.mode(app) == 1 && d != null,
                        Voiceprint.thr(app), d?.emb ?: FloatArray(0))) }
                    txSes = s
                    val id = MmNet.hex(s.peerHello.deviceId)
                    MmTx(s) to SavedDevice(id, id, s.peerName, "", host, port, code, 0, 1, System.currentTimeMillis(), s.peerPlatform == "android")
                } else {
                    val c = MicYouClient(host, port, _state.value.tcpOnly, ::log).also { it.open() }
                    MicYouTx(c) to SavedDevice("$host:$port", "", label, "", host, port, "", 1, 1, System.currentTimeMillis(), false)
                }
                lt = t
                // A stopSend or a newer startSend ran while connecting. What was opened is closed,
                // and the newer owner's state is left alone.
                if (gen != txGen) { if (txSes === ses) txSes = null; t.close(tr("已停止")); return@Thread }
                tx = t
                saveDevice(d)
                // The stored key lets onForeground reconnect to this device automatically.
                prefs.edit().putString("link_tx_to", d.key).apply()
                upd { it.copy(txConnected = true, txPhase = 2, txSource = tr("麦克风"), txStatus = tr("已连接 {0}", label)) }
                syncService()
                // Blocks this worker thread until the transmitter closes or the attempt is
                // superseded.
                micLoop(t, gen)
            } catch (e: Throwable) {
                L.w("传音：连接 $host:$port 失败 ${e.message}")
                if (txSes === ses) txSes = null
                // If connect succeeded but a later step failed, the bare session is wrapped in
                // MmTx only to close it.
                runCatching { (lt ?: ses?.let { MmTx(it) })?.close(e.message ?: e.javaClass.simpleName) }
                // Only the current attempt reports the failure. A superseded one fails silently.
                if (gen == txGen) {
                    upd { it.copy(txOn = false, txConnected = false, txPhase = 0, txError = true,
                        txStatus = tr("连接失败：{0}", e.message ?: e.javaClass.simpleName)) }
                    syncService()
                }
            }
        }, "link-tx").start()
    }

    /** 麦克风 48k 单声道逐 10 ms 推给对方；自动耳返模式下本地原声也送耳返。连接断开或停止时退出。 */
    private fun micLoop(t: LinkTx, gen: Int) {
        // The buffer is at least 9600 bytes, which is 4800 16-bit samples or 100 ms at 48 kHz.
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 9600))
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); t.close(tr("无法打开麦克风（没有录音权限或被占用）")); return
        }
        // 480 samples are 10 ms at 48 kHz.
        val buf = ShortArray(480)
        try {
            rec.startRecording()
            while (gen == txGen && !t.closed) {
                val n = rec.read(buf, 0, buf.size)
                // A zero read just retries. A negative error code closes t, and the loop checks
                // t.closed before reading again.
                if (n <= 0) { if (n < 0) t.close(tr("麦克风读取失败（{0}）", n)); continue }
                t.send(buf, 0, n)
                LinkMonitor.local(buf, 0, n)
            }
        } finally { runCatching { rec.stop() }; rec.release() }
    }

    /** 已存设备：按它的协议与配对码连接。 */
    fun connectSaved(d: SavedDevice) {
        // Switching protocol through setOpts also restarts receiving and discovery for the new
        // protocol before connecting.
        if (d.proto != proto) setOpts { it.copy(proto = d.proto) }
        startSend(d.host, d.port, d.code, d.label)
    }

    fun stopSend() = stopSend(user = true)

    /** 停止发送；[user] = 用户停的，下次回到前台不再自动连接。 */
    private fun stopSend(user: Boolean) {
        // Bumping the generation makes the running worker and micLoop stop at their next check.
        txGen++
        val t = tx; tx = null; txSes = null
        t?.close(tr("已停止"))
        if (user) prefs.edit().remove("link_tx_to").apply()
        // The status changes to stopped only when a transmitter existed. Otherwise an earlier
        // error message stays.
        upd { it.copy(txOn = false, txConnected = false, txPhase = 0, txStatus = if (t != null) tr("已停止") else it.txStatus) }
        syncService()
    }

    // ── 接收 ───────────────────────────────────────────────────────────────

    @Volatile private var rx: LinkRx? = null

    /** 开始接收：自有协议监听 47310（TCP+UDP，配对码见 [LinkState.code]），MicYou 监听 8554/8555；并在 mDNS 上广播。 */
    fun startReceive() {
        stopReceive(user = false)
        val p = proto
        try {
            rx = if (p == 0) {
                // The code is read through a lambda, so a code from newCode applies to the next
                // pairing without a restart.
                val srv = MmLinkServer(MmLink.DEFAULT_PORT, cfg(rxIntent(), MmLink.CAP_MON), { _state.value.code },
                    { ReceiveSessionListener() }, { s -> onRxPeer(s.peerIp.hostAddress, s.peerName) }, ::log)
                srv.start(); MmRx(srv)
            } else MicYouServer(MicYou.DEFAULT_PORT, RxPcmCallback(this), RxPeerCallback(this), ::log,
                { LinkMonitor.latencyMs.coerceAtLeast(0) }).also { it.start() }.let { MicYouRx(it) }
        } catch (e: Throwable) {
            L.w("传音：接收端启动失败 ${e.message}")
            upd { it.copy(rxOn = false, rxStatus = tr("监听失败：{0}", e.message ?: e.javaClass.simpleName)) }
            return
        }
        prefs.edit().putBoolean("link_rx", true).apply()
        upd { it.copy(rxOn = true, rxWant = true, rxPeer = null, rxStatus = tr("等待连接")) }
        advertise(if (p == 0) MmLink.MDNS_TYPE else MicYou.MDNS_TYPE, if (p == 0) MmLink.DEFAULT_PORT else MicYou.DEFAULT_PORT)
        syncService()
    }

    fun stopReceive() = stopReceive(user = true)

    private fun stopReceive(user: Boolean) {
        // With user = false, rxWant and link_rx survive, so an internal restart such as a protocol
        // change keeps auto-restore.
        val r = rx; rx = null
        r?.stop()
        stopVcNode(tr("接收已停止"))
        // Unregisters the mDNS listener stored by advertise.
        regL?.let { l -> runCatching { nsd.unregisterService(l) } }; regL = null
        if (user) prefs.edit().putBoolean("link_rx", false).apply()
        upd { it.copy(rxOn = false, rxPeer = null, rxWant = if (user) false else it.rxWant, rxStatus = if (r != null) tr("已停止") else it.rxStatus) }
        syncService()
    }

    /** MicYou 收到的 48k 单声道：送耳返（接收注入的声音）。 */
    fun onRxPcm(pcm: ShortArray) {
        val r = rx
        // Network latency is taken as half the RTT. For example, an RTT of 40 gives 20, and an
        // unknown RTT of −1 counts as 0.
        LinkMonitor.remote(pcm, LinkMonitor.SRC_RX, (r?.rttMs ?: 0).coerceAtLeast(0) / 2, r?.jitterMs ?: 0f, r?.transport == "TCP")
        MicInjector.injectRx(pcm)
    }

    /** 自有协议收到的声音：节点会话喂引擎；发送端收到的回传已由 [TxSessionListener] 送耳返；其余回放并按对方要求回传监听。 */
    fun onRxPcmFrom(pcm: ShortArray, s: MmSession) {
        val n = vcNode
        // rxPos is the stream position after this block, matching the endPos that the engine
        // expects.
        if (n != null && n.ses === s) {
            n.timing.onIn(s.rxPos, System.currentTimeMillis()); n.engine.feed(pcm, s.rxPos); return
        }
        // A client session is our own send link, so what arrives is the changed voice sent back.
        // It goes straight to injection.
        if (s.isClient) return MicInjector.injectRx(pcm)
        // Echoes the block to a peer that asked to monitor, at its start position rxPos − size.
        if (s.peerWantsMonitor) s.sendMonitor(pcm, s.rxPos - pcm.size)
        onRxPcm(pcm)
    }

    /** 对端连上（ip）或断开（ip = null，label 是原因）。 */
    fun onRxPeer(ip: String?, label: String) {
        // An empty label falls back to the IP.
        upd { it.copy(rxPeer = ip, rxStatus = if (ip != null) tr("已连接 {0}", label.ifEmpty { ip }) else tr("等待连接（{0}）", label)) }
        syncService()
    }

    /** 对端能力：请我们代为变声且本机肯做时起节点；不再请求时停。 */
    internal fun onRxCaps(s: MmSession, peer: MmCaps) {
        val n = vcNode
        // Starts a node only if it is not already serving this session. It stops only a node that
        // belongs to this session.
        if (peer.vcReq && _state.value.vcAuto) { if (n?.ses !== s) startVcNode(s) }
        else if (n?.ses === s) stopVcNode(tr("对方不再请求变声"))
    }

    // ── 为对方变声（节点）──────────────────────────────────────────────────

    @Volatile var vcNode: VcNode? = null
    @Volatile var peerVp: MmVcVp? = null

    private fun startVcNode(s: MmSession) {
        stopVcNode(tr("换了对端"))
        val make = engineMaker
        if (make == null) {
            // Tells the peer that no node will run, so its vcPeerMissing can show.
            s.sendVc(MmVcStat(MmVcStat.FAILED, 0, -1000, 0, 0, ""))
            log("「${s.peerName}」请求代为变声，本机变声引擎未就绪")
            upd { it.copy(vcNodeLine = tr("「{0}」请求代为变声，但本机变声引擎未就绪", s.peerName)) }
            return
        }
        val n = VcNode(s, make())
        vcNode = n
        n.engine.onBlock = n.timing::onBlock
        // The node sends audio back over this session, so CAP_SEND is added to the receiver
        // intent.
        s.updateIntent(rxIntent() or MmLink.CAP_SEND)
        upd { it.copy(vcNode = true, vcServing = s.peerName) }
        syncService()
        applyNodeCfg(n)
        Thread({
            try {
                // Stage text goes to vcNodeLine and output goes to nodeOut. RUNNING is set only
                // after start returns.
                n.engine.start({ stage -> upd { it.copy(vcNodeLine = stage) } }) { out -> nodeOut(n, out) }
                n.stat = MmVcStat.RUNNING
                log("为「${s.peerName}」变声，音色 ${n.engine.voice}")
            } catch (e: Throwable) {
                L.w("传音：为对方变声 引擎启动失败 ${e.message}")
                n.stat = MmVcStat.FAILED
                // If another node replaced this one meanwhile, only this engine is stopped, and
                // the current node is left alone.
                if (vcNode === n) stopVcNode(tr("引擎启动失败：{0}", e.message ?: e.javaClass.simpleName))
                else runCatching { n.engine.stop() }
            }
        }, "link-vc-node").start()
    }

    /** 引擎交出的变声结果发回对方，随后把到水位的计时标记一并发出。 */
    private fun nodeOut(n: VcNode, pcm: ShortArray) {
        // Output from a replaced node is dropped.
        if (vcNode !== n) return
        // produced is advanced before onSent, so the marks released include this block.
        n.produced += pcm.size
        n.ses.sendPcm(pcm)
        for (m in n.timing.onSent(n.produced, n.ses.txPos)) n.ses.sendVcMark(m)
    }

    fun stopVcNode(reason: String) {
        val n = vcNode ?: return
        vcNode = null
        // Stopping the engine is wrapped in runCatching, so the OFF status and intent reset still
        // reach the peer if stop throws.
        runCatching { n.engine.stop() }
        n.ses.sendVc(MmVcStat(MmVcStat.OFF, 0, -1000, 0, 0, n.engine.voice))
        n.ses.updateIntent(rxIntent())
        log("为对方变声已停：$reason")
        upd { it.copy(vcNode = false, vcServing = "", vcNodeLine = reason) }
        syncService()
    }

    /** 按本机选项（降噪、静音门限、是否用对方的声纹）配置节点引擎。 */
    fun applyNodeCfg(node: VcNode) {
        val st = _state.value
        // The peer's voiceprint is passed only when vcNodeVp is set and the peer marked it on.
        val line = node.engine.configure(st.vcNodeDn != 0, st.vcNodeGate, if (st.vcNodeVp) peerVp?.takeIf { it.on } else null)
        upd { it.copy(vcNodeLine = line) }
    }

    /** 节点负载一行（传音页每 2 秒取一次）。 */
    fun loadText(): String {
        val n = vcNode ?: return ""
        // produced / 48000 gives whole seconds of 48 kHz audio, so 144000 samples shows 3.
        return tr("音色 {0} · 块 {1} ms · 引擎滞后 {2} ms · 已回传 {3} 秒", n.engine.voice, n.engine.blockMs, n.engine.lagMs, n.produced / 48000)
    }

    // ── mDNS ──────────────────────────────────────────────────────────────

    private val nsd get() = app.getSystemService(NsdManager::class.java)!!
    @Volatile var discL: NsdManager.DiscoveryListener? = null
    @Volatile var myServiceName: String? = null
    /**
     * resolveQ and resolving are read and changed under synchronized(resolveQ).
     */
    val resolveQ = ArrayDeque<NsdServiceInfo>()
    @Volatile var resolving = false
    private var regL: NsdManager.RegistrationListener? = null

    private fun advertise(type: String, port: Int) {
        val si = NsdServiceInfo().apply {
            serviceName = deviceName(); serviceType = type; setPort(port)
            setAttribute("v", "1"); setAttribute("app", "calredor"); setAttribute("plat", "android")
            // caps holds the receiver intent bits as a decimal string.
            setAttribute("id", MmNet.hex(deviceId())); setAttribute("caps", rxIntent().toString())
        }
        // regL is kept so stopReceive can unregister this service.
        runCatching { nsd.registerService(si, NsdManager.PROTOCOL_DNS_SD, NsdRegistrationListener().also { regL = it }) }
            .onFailure { L.w("传音：mDNS 广播失败 ${it.message}") }
    }

    /** 搜局域网里当前协议的接收端（传音页显示时）。 */
    fun discover() {
        // Repeated calls do nothing while discovery runs. A new run clears the device list.
        if (discL != null) return
        val l = NsdDiscoveryListener()
        discL = l
        upd { it.copy(discovering = true, devices = emptyList()) }
        runCatching { nsd.discoverServices(if (proto == 0) MmLink.MDNS_TYPE else MicYou.MDNS_TYPE, NsdManager.PROTOCOL_DNS_SD, l) }
            .onFailure { discL = null; upd { st -> st.copy(discovering = false) } }
    }

    fun stopDiscovery() {
        val l = discL ?: return
        discL = null
        runCatching { nsd.stopServiceDiscovery(l) }
        synchronized(resolveQ) { resolveQ.clear() }
        upd { it.copy(discovering = false) }
    }

    /** 一次只解析一个：解析完（成败都算）由 [PumpResolveListener] 再取下一个。 */
    fun pumpResolve() {
        // Returns when a resolve is in flight or the queue is empty. The flag is set in the same
        // lock that takes the entry.
        val si = synchronized(resolveQ) { if (resolving) return; resolveQ.pollFirst()?.also { resolving = true } } ?: return
        // If the resolve cannot start, that entry is dropped and the next one is tried.
        runCatching { nsd.resolveService(si, PumpResolveListener(this)) }.onFailure { resolving = false; pumpResolve() }
    }

    /** 发现的设备与已存设备同 id 时，更新已存地址（对方换了 IP）。 */
    fun onDiscovered(d: LinkDevice) {
        // Only a non-empty id can match, so MicYou devices, which have no id, are never updated
        // here.
        val old = _state.value.saved.firstOrNull { d.id.isNotEmpty() && it.id == d.id } ?: return
        if (old.host != d.host || old.port != d.port) saveDevice(old.copy(host = d.host, port = d.port))
    }

    // ── 已存设备 ───────────────────────────────────────────────────────────

    private fun loadSaved(): List<SavedDevice> = runCatching {
        // key, host and port are required. Any bad entry makes the whole list load as empty.
        val a = JSONArray(prefs.getString("link_saved", "[]"))
        (0 until a.length()).map { i -> a.getJSONObject(i).run {
            SavedDevice(getString("key"), optString("id"), optString("name"), optString("alias"), getString("host"), getInt("port"),
                optString("code"), optInt("proto"), optInt("role", 1), optLong("lastOk"), optBoolean("phone"))
        } }.sortedWith(LastOkDescending())
    }.getOrDefault(emptyList())

    private fun saveAll(l: List<SavedDevice>) {
        // Sorted before storing and publishing, so state and Prefs keep the same order.
        val sorted = l.sortedWith(LastOkDescending())
        prefs.edit().putString("link_saved", JSONArray(sorted.map { d ->
            JSONObject().put("key", d.key).put("id", d.id).put("name", d.name).put("alias", d.alias).put("host", d.host)
                .put("port", d.port).put("code", d.code).put("proto", d.proto).put("role", d.role).put("lastOk", d.lastOk).put("phone", d.phone)
        }).toString()).apply()
        upd { it.copy(saved = sorted) }
    }

    /** 存下（或更新）一台设备，别名沿用旧记录的。 */
    fun saveDevice(d: SavedDevice) {
        val old = _state.value.saved.firstOrNull { it.key == d.key }
        // Replaces any record with the same key. An empty alias keeps the old record's alias.
        saveAll(_state.value.saved.filter { it.key != d.key } + d.copy(alias = d.alias.ifEmpty { old?.alias ?: "" }))
    }

    fun rename(key: String, alias: String) =
        saveAll(_state.value.saved.map { if (it.key == key) it.copy(alias = alias.trim()) else it })

    fun forget(key: String) = saveAll(_state.value.saved.filter { it.key != key })

    // ── 前台服务与状态 ─────────────────────────────────────────────────────

    private fun syncService() {
        // Keeps the foreground service running while either direction is on.
        if (!::app.isInitialized) return
        val st = _state.value
        if (st.txOn || st.rxOn) LinkService.start(app) else LinkService.stop(app)
    }

    @Volatile private var ticker: Thread? = null
    /**
     * Used only by the poll thread.
     */
    private var lastBytes = 0L
    private var polls = 0

    /** 每 0.5 秒：收发统计、加密状态、远端变声计时、耳返进 [LinkState]；发送断开时收尾；节点每秒报一次状态。 */
    private fun poll() {
        val t = tx; val r = rx; val s = txSes; val now = System.currentTimeMillis()
        // Cleans up only if tx is still this transmitter, so a stop or new send made meanwhile is
        // not overwritten.
        if (t != null && t.closed && tx === t) {
            tx = null; txSes = null
            upd { it.copy(txOn = false, txConnected = false, txPhase = 0, txError = true, txStatus = tr("已断开：{0}", t.closeReason ?: "")) }
            syncService()
        }
        val bytes = t?.sentBytes ?: 0L
        // Bits per millisecond equal kbps. For example, 6250 bytes in 500 ms gives 6250 × 8 / 500
        // = 100.
        val kbps = ((bytes - lastBytes).coerceAtLeast(0) * 8 / 500).toInt()
        lastBytes = bytes
        val rs = (r as? MmRx)?.c
        upd { it.copy(
            txPackets = t?.sentPackets ?: it.txPackets, txKbps = kbps, txRtt = t?.rttMs ?: -1, txPeerLoss = t?.peerLoss ?: -1f,
            txPeerLatency = t?.peerLatency ?: -1, txCodec = t?.codec ?: "", txTransport = t?.transport ?: "",
            txCrypto = s?.let { x -> if (x.encrypted) tr("已加密") else tr("明文（隧道 {0}）", x.tunnel) } ?: "",
            rxPackets = r?.packets ?: it.rxPackets, rxLost = r?.lost ?: it.rxLost, jitterMs = r?.jitterMs ?: 0f,
            rxLatency = r?.rttMs?.takeIf { ms -> ms >= 0 }?.let { ms -> ms / 2 + LinkMonitor.latencyMs.coerceAtLeast(0) } ?: -1,
            rxBufMs = LinkMonitor.latencyMs.coerceAtLeast(0),
            rxCrypto = rs?.let { x -> if (x.encrypted) tr("已加密") else tr("明文（隧道 {0}）", x.tunnel) } ?: "",
            rxPlayback = LinkMonitor.src == LinkMonitor.SRC_RX, rxInjecting = MicInjector.rxActive,
            vcPeer = s?.peerVc?.voice ?: "", vcPeerMissing = it.vcRemote && (s?.peerCaps?.vcNode == false || s?.peerVc?.state == MmVcStat.FAILED),
            e2eMs = if (vcReqNow) vcTiming.currentMs(now) else -1, e2eSrc = if (vcReqNow) tr("对方变声回传") else "",
            vcSegLine = if (vcReqNow) vcTiming.summary() else "",
            monSrc = if (LinkMonitor.src != LinkMonitor.SRC_NONE) LinkMonitor.label() else "", monMs = LinkMonitor.latencyMs,
        ) }
        val n = vcNode
        // The counter advances only while a node exists. At every second poll, about once a
        // second, the node status goes to the peer.
        if (n != null && ++polls % 2 == 0) n.ses.sendVc(MmVcStat(n.stat, 0, -1000, n.engine.blockMs, n.engine.lagMs, n.engine.voice))
    }

    /** App 回到前台（MainActivity.onResume，安全模式下不调）：自动连接在这里接上 —— 接收上次开着就重开，发送按「自动连接」连回上次的设备。 */
    fun onForeground() {
        if (!::app.isInitialized) return
        refreshIps()
        val st = _state.value
        // Restores receiving if it was on before, including after a failed start.
        if (st.rxWant && !st.rxOn) startReceive()
        val to = prefs.getString("link_tx_to", null) ?: return
        // Reconnects only when auto is on, nothing is sending, and the stored key still names a
        // saved target device.
        if (st.auto && !st.txOn) st.saved.firstOrNull { it.key == to && it.isTarget }?.let { log("自动连接 ${it.label}"); connectSaved(it) }
    }
}
