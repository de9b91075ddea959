/*
 * Runs echo cancellation on 48 kHz mono 10 ms frames of 16-bit samples. render feeds the far-end
 * reference, and process turns one microphone frame into an output frame. Both pass through the
 * band bridge on the way to and from the 16 kHz echo controller. Native objects are created lazily
 * on the first call. The first error anywhere is kept in failed, and from then on every call
 * returns false. Time spent in render accumulates and is charged to the next processed frame.
 * report reads the statistics gathered since its previous call and then zeroes them.
 */
package com.ixvirel.calredor

import cn.enaium.webrtc.aec3.Aec3AudioBuffer
import cn.enaium.webrtc.aec3.Aec3Config
import cn.enaium.webrtc.aec3.Aec3EchoControl
import cn.enaium.webrtc.aec3.Aec3Environment
import cn.enaium.webrtc.aec3.Aec3Factory
import cn.enaium.webrtc.aec3.createAec3AudioBuffer
import cn.enaium.webrtc.aec3.createAec3Config
import cn.enaium.webrtc.aec3.createAec3EchoControl
import cn.enaium.webrtc.aec3.createAec3Environment
import cn.enaium.webrtc.aec3.createAec3FactoryWithConfig
import kotlin.math.log10

import org.json.JSONObject

/**
 * 软件回声消除（WebRTC AEC3）：内部 16 kHz + 高频带跟随，对外 48 kHz 单声道 10 ms 帧。
 * 任一步出错即记录到 [failed]、释放原生资源，此后不再启用。
 */
class SoftAec(
    private val log: (Char, String) -> Unit
) {

    /**
     * Holds the first error text; nothing here resets it, so once set the instance stays disabled.
     */
    @Volatile
    var failed: String? = null
        private set

    val ready: Boolean get() = ec != null && failed == null

    var lastErle: Float = Float.NaN
        private set
    var lastDelayMs: Int = -1
        private set
    /**
     * Bumped each time lastErle and lastDelayMs are refreshed, so a reader can tell new metrics
     * from repeated ones; release does not reset it.
     */
    var metricSeq: Int = 0
        private set

    private var cfg: Aec3Config? = null
    private var env: Aec3Environment? = null
    private var factory: Aec3Factory? = null
    private var ec: Aec3EchoControl? = null
    private var rBuf: Aec3AudioBuffer? = null
    private var cBuf: Aec3AudioBuffer? = null

    private val rf = FloatArray(FRAME)   // 参考信号（48 kHz）
    private val cf = FloatArray(FRAME)   // 麦克风（48 kHz）
    private val of = FloatArray(FRAME)   // 合并高频带后的输出（48 kHz）
    private val bridge = AecBandBridge()

    private var metricTick = 0

    // 统计：能量累计（用于 report 中的电平）
    private var refE = 0.0
    private var inE = 0.0
    private var outE = 0.0
    private var nRef = 0L
    private var nCap = 0L

    // 统计：每帧耗时（含同周期 render 的耗时）
    private val costs = LongArray(1_200)
    private var nCost = 0
    private var maxCost = 0L
    private var pendingRenderNs = 0L

    /**
     * If setup fails partway, guard's release closes whatever was already created.
     */
    private fun ensure(): Boolean {
        if (failed != null) return false
        if (ec != null) return true

        return guard("初始化") {
            val config = createAec3Config()
            cfg = config
            env = createAec3Environment()
            factory = createAec3FactoryWithConfig(config)
            ec = createAec3EchoControl(factory!!, env!!, CORE_SR, 1, 1)
            rBuf = createAec3AudioBuffer(CORE_SR, 1)
            cBuf = createAec3AudioBuffer(CORE_SR, 1)
            bridge.reset()
            // latency48 is in 48 kHz samples, and multiplying by 1000 then dividing by SR gives
            // ms, e.g. 480 samples print as 10 ms.
            log('I',
                "AEC：已初始化（WebRTC AEC3，内部 16 kHz + 高频带跟随，对外 48 kHz 单声道 10 ms 帧，麦克风多 " +
                        bridge.latency48 * 1000 / SR +
                        " ms 延迟；1.0.3 在 48 kHz 下不分频带、不会收敛，故改 16 kHz）")

            // 仅记录默认配置，读取失败不影响使用
            runCatching {
                var root = JSONObject(config.toJson())
                // Unwraps an outer aec3 object when present, so both JSON shapes are read with the
                // same keys.
                root.optJSONObject("aec3")?.let { root = it }
                val delay = root.optJSONObject("delay")
                val filter = root.optJSONObject("filter")
                val buffering = root.optJSONObject("buffering")
                log('I',
                    "AEC：默认配置（未修改）delay=" + (delay?.toString()?.take(500) ?: "?") +
                            " buffering=" + (buffering?.toString()?.take(200) ?: "?") +
                            " filter.config_change_duration_blocks=" + (filter?.opt("config_change_duration_blocks") ?: "?") +
                            " filter.initial_state_seconds=" + (filter?.opt("initial_state_seconds") ?: "?"))
            }.onFailure {
                log('W', "AEC：读默认配置失败（" + it.javaClass.simpleName + "）")
            }
        }
    }

    /**
     * Copies the first n samples and pads the rest of the 480-sample frame with zeros; samples
     * past FRAME are ignored.
     */
    fun render(pcm: ShortArray, n: Int): Boolean {
        if (!ensure()) return false
        val t0 = System.nanoTime()
        val ok = guard("参考信号") {
            var e = 0.0
            for (i in 0 until FRAME) {
                val v = if (i < n) pcm[i].toFloat() else 0f
                rf[i] = v
                val d = v.toDouble()
                e += d * d
            }
            refE += e
            nRef += FRAME.toLong()
            rBuf!!.writeChannel(0, bridge.render48(rf))
            ec!!.analyzeRender(rBuf!!)
        }
        // Recorded even on failure and added to the next process call's cost.
        pendingRenderNs += System.nanoTime() - t0
        return ok
    }

    fun process(inp: ShortArray, out: ShortArray): Boolean {
        if (!ensure()) {
            // Drops render time that has no processed frame to be charged to.
            pendingRenderNs = 0L
            return false
        }
        val t0 = System.nanoTime()
        var eOut = 0.0
        var eIn = 0.0
        val ok = guard("处理麦克风") {
            for (i in 0 until FRAME) {
                val v = inp[i].toFloat()
                cf[i] = v
                val d = v.toDouble()
                eIn += d * d
            }
            val cb = cBuf!!
            cb.writeChannel(0, bridge.capture48(cf))
            ec!!.analyzeCapture(cb)
            ec!!.processCapture(cb, false)
            val low = cb.readChannel(0)
            // 16 kHz for 10 ms is 160 samples; any other size throws, and guard disables the
            // instance.
            check(low.size == 160) { "AEC3 输出 ${low.size} 样本（应为 160）" }
            bridge.merge(low, of)
            for (i in 0 until FRAME) {
                val f = of[i]
                // Clamps to the 16-bit range and otherwise truncates toward zero, e.g. 40000.7
                // becomes 32767 and -12.9 becomes -12.
                out[i] = when {
                    f >= 32767f -> 32767
                    f <= -32768f -> -32768
                    else -> f.toInt()
                }.toShort()
            }
            // 每 10 帧（100 ms）刷新一次指标
            if (++metricTick >= 10) {
                metricTick = 0
                val m = ec!!.metrics
                lastErle = m.echoReturnLossEnhancement.toFloat()
                lastDelayMs = m.delayMs
                metricSeq++
            }
            // Output energy is measured on the clipped samples that are actually returned.
            for (i in 0 until FRAME) {
                val s = out[i]
                eOut += s.toDouble() * s
            }
            inE += eIn
            outE += eOut
            nCap += FRAME.toLong()
        }
        val cost = System.nanoTime() - t0 + pendingRenderNs
        pendingRenderNs = 0L
        if (ok) {
            // Only successful frames are timed.
            if (nCost < costs.size) costs[nCost++] = cost
            if (cost > maxCost) maxCost = cost
        }
        return ok
    }

    /** 平均能量换算为相对满刻度的 dB。 */
    private fun db(e: Double, n: Long): String {
        if (n <= 0L) return "?"
        // 1.073741824E9 is 32768 squared, so a mean square at full scale gives 0 dB, a constant
        // amplitude of 3277 about -20 dB, and silence hits the 1e-12 floor at -120 dB.
        return "%.0f".format(10.0 * log10(e / n / 1.073741824E9 + 1e-12))
    }

    fun report(): String? {
        val ec = ec ?: return null
        // Returns null before initialization, after a failure, or when no frame has been timed
        // since the last report.
        if (failed != null || nCost == 0) return null
        var s: String? = null
        guard("读取指标") {
            val m = ec.metrics
            val sorted = costs.copyOf(nCost)
            sorted.sort()
            // For even counts this takes the upper middle value, e.g. index 2 of 4 costs.
            val p50 = sorted[sorted.size / 2]
            s = "ERL=" + "%.1f".format(m.echoReturnLoss) +
                    " ERLE=" + "%.1f".format(m.echoReturnLossEnhancement) +
                    " AEC估计延迟=" + m.delayMs +
                    " ms（内部 16k，高频带增益 " + "%.2f".format(bridge.hiGain) +
                    "） 参考电平=" + db(refE, nRef) +
                    "dB 麦克风 处理前=" + db(inE, nCap) +
                    "dB 处理后=" + db(outE, nCap) +
                    "dB 耗时 p50/最大=" + "%.2f".format(p50 / 1e6) + "/" + "%.2f".format(maxCost / 1e6) +
                    " ms（" + nCost + " 帧）"
        }
        // Statistics are cleared even when reading the metrics failed and s stays null.
        nCost = 0
        maxCost = 0L
        refE = 0.0
        inE = 0.0
        outE = 0.0
        nRef = 0L
        nCap = 0L
        return s
    }

    fun release() {
        // Closes objects in the reverse of creation order, each in its own runCatching so one
        // failing close does not stop the rest.
        runCatching { rBuf?.close() }
        runCatching { cBuf?.close() }
        runCatching { ec?.close() }
        runCatching { factory?.close() }
        runCatching { env?.close() }
        runCatching { cfg?.close() }
        rBuf = null
        cBuf = null
        ec = null
        factory = null
        env = null
        cfg = null
        bridge.reset()
        lastErle = Float.NaN
        lastDelayMs = -1
        metricTick = 0
        nCost = 0
        maxCost = 0L
        pendingRenderNs = 0L
        refE = 0.0
        inE = 0.0
        outE = 0.0
        nRef = 0L
        nCap = 0L
    }

    /** 执行 [block]；出错则记录原因、关闭软件回声消除并返回 false。 */
    private inline fun guard(what: String, block: () -> Unit): Boolean {
        return try {
            block()
            true
        } catch (e: Throwable) {
            // Catches any Throwable. failed is set before release, so ready turns false and later
            // ensure calls refuse to rebuild.
            failed = what + "：" + e.javaClass.simpleName + ": " + e.message
            log('E',
                "AEC：" + what + " 出错，已自动关闭软件回声消除（" +
                        e.javaClass.simpleName + ": " + e.message + "）")
            release()
            false
        }
    }

    companion object {
        const val SR = 48000
        const val CORE_SR = 16000
        const val FRAME = 480
    }
}
