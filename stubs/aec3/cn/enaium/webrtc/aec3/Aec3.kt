/*
 * Stand-in for the WebRTC AEC3 binding (cn.enaium.webrtc.aec3, a Kotlin Multiplatform JNI wrapper of WebRTC's echo
 * canceller), which no registry here serves. Only the members SoftAec calls, doing the canceller's work in plain
 * Kotlin: the render (far-end) frames are kept as history; a coarse delay estimator finds where the render shows up
 * in the capture (cross-correlating 5 ms energy envelopes); an NLMS adaptive filter of 32 ms around that delay
 * predicts the echo and subtracts it; a frame that would come out louder than it went in resets the filter and passes
 * through. Its metrics are the echo return loss (render vs capture level), the echo return loss enhancement (capture
 * vs output level) and the estimated delay. Frames are 10 ms of one channel, in 16-bit sample scale; like AEC3 at
 * 16 kHz the output lags the input by 128 samples, which AecBandBridge expects.
 */
package cn.enaium.webrtc.aec3

import kotlin.math.log10
import kotlin.math.sqrt

class Aec3Config internal constructor() : AutoCloseable {
    /** The defaults this stand-in runs with, in AEC3's JSON layout. */
    fun toJson(): String =
        """{"aec3":{"delay":{"default_delay":0,"max_delay_ms":$MAX_DELAY_MS},"filter":{"taps_ms":$TAPS_MS}}}"""
    override fun close() {}
}

class Aec3Environment internal constructor() : AutoCloseable { override fun close() {} }

class Aec3Factory internal constructor(val config: Aec3Config) : AutoCloseable { override fun close() {} }

/** One channel's 10 ms frame. */
class Aec3AudioBuffer internal constructor(sampleRateHz: Int) : AutoCloseable {
    internal val data = FloatArray(sampleRateHz / 100)
    fun writeChannel(ch: Int, x: FloatArray) { require(ch == 0); x.copyInto(data, 0, 0, minOf(x.size, data.size)) }
    fun readChannel(ch: Int): FloatArray { require(ch == 0); return data.copyOf() }
    override fun close() {}
}

class Aec3Metrics(val echoReturnLoss: Double, val echoReturnLossEnhancement: Double, val delayMs: Int)

class Aec3EchoControl internal constructor(private val sr: Int) : AutoCloseable {
    private val frame = sr / 100
    private val sub = frame / 2                       // 5 ms envelope step: two a frame
    private val taps = sr * TAPS_MS / 1000
    private val maxLag = sr * MAX_DELAY_MS / 1000
    private val hist = FloatArray(maxLag + taps + 2 * frame)   // render history, newest at the end
    private val w = FloatArray(taps)
    private val out = FloatArray(frame)
    private val late = FloatArray(LATENCY)            // output delay line
    private var captured = FloatArray(frame)
    // 5 ms energy envelopes for the delay estimator
    private val envN = (maxLag + 2 * frame) / sub
    private val renEnv = FloatArray(envN * 4)
    private val capEnv = FloatArray(envN * 4)
    private var envW = 0
    private var delay = 0
    private var echoLag = 0
    private var frames = 0
    private var eRen = 0.0; private var eCap = 0.0; private var eOut = 0.0

    fun analyzeRender(b: Aec3AudioBuffer) {
        hist.copyInto(hist, 0, frame, hist.size)
        b.data.copyInto(hist, hist.size - frame)
        for (k in 0 until frame / sub) renEnv[(envW + k) % renEnv.size] = energy(b.data, k * sub)
        eRen = eRen * DECAY + b.data.sumOf { it.toDouble() * it }
    }

    fun analyzeCapture(b: Aec3AudioBuffer) {
        captured = b.data.copyOf()
        for (k in 0 until frame / sub) capEnv[(envW + k) % capEnv.size] = energy(b.data, k * sub)
        envW = (envW + frame / sub) % renEnv.size
        if (++frames % 25 == 0) estimateDelay()
    }

    private fun energy(x: FloatArray, at: Int): Float { var e = 0f; for (i in at until at + sub) e += x[i] * x[i]; return sqrt(e / sub) }

    /** The lag (in envelope steps) whose render envelope best matches the capture's, over the last envelope span. */
    private fun estimateDelay() {
        val n = renEnv.size - envN
        var best = 0.0; var bestLag = -1
        for (lag in 0 until envN) {
            var xy = 0.0; var xx = 1e-9; var yy = 1e-9
            for (i in 0 until n) {
                val c = capEnv[(envW - 1 - i + capEnv.size) % capEnv.size].toDouble()
                val r = renEnv[(envW - 1 - i - lag + 2 * renEnv.size) % renEnv.size].toDouble()
                xy += c * r; xx += r * r; yy += c * c
            }
            val corr = xy / sqrt(xx * yy)
            if (corr > best) { best = corr; bestLag = lag }
        }
        // Keep the filter's window a few ms ahead of the echo path, so its onset is inside it.
        if (best > 0.5 && bestLag >= 0) {
            echoLag = bestLag * sub
            val d = (bestLag * sub - taps / 4).coerceIn(0, maxLag)
            if (kotlin.math.abs(d - delay) > sub) { delay = d; w.fill(0f) }
        }
    }

    fun processCapture(b: Aec3AudioBuffer, levelChange: Boolean) {
        if (levelChange) w.fill(0f)
        val end = hist.size - frame          // index in hist of this frame's first render sample
        for (n in 0 until frame) {
            // render samples at lags delay .. delay + taps - 1 before the capture sample n
            val at = end + n - delay
            var y = 0.0; var p = 1e3
            for (k in 0 until taps) { val x = hist[at - k]; y += w[k] * x; p += x.toDouble() * x }
            val e = captured[n] - y.toFloat()
            val g = (MU * e / p).toFloat()
            for (k in 0 until taps) w[k] += g * hist[at - k]
            out[n] = e
        }
        val ec = captured.sumOf { it.toDouble() * it }
        var eo = out.sumOf { it.toDouble() * it }
        // A canceller never adds energy: a frame that came out louder means the filter diverged (near-end speech
        // the render predicts, no echo path): start it over and pass the capture through.
        if (eo > ec) { w.fill(0f); captured.copyInto(out); eo = ec }
        eCap = eCap * DECAY + ec
        eOut = eOut * DECAY + eo
        // AEC3's own block latency: the frame leaves LATENCY samples later
        val y = FloatArray(frame)
        late.copyInto(y, 0, 0, LATENCY); out.copyInto(y, LATENCY, 0, frame - LATENCY)
        out.copyInto(late, 0, frame - LATENCY, frame)
        y.copyInto(b.data)
    }

    /** Levels over the last ~0.5 s. */
    val metrics: Aec3Metrics
        get() = Aec3Metrics(db(eRen / (eCap + 1e-9)), db(eCap / (eOut + 1e-9)), echoLag * 1000 / sr)

    private fun db(r: Double) = 10 * log10(r + 1e-12)

    override fun close() {}
}

private const val TAPS_MS = 32
private const val MAX_DELAY_MS = 300
private const val LATENCY = 128
private const val MU = 0.5
private const val DECAY = 0.98

fun createAec3Config(): Aec3Config = Aec3Config()
fun createAec3Environment(): Aec3Environment = Aec3Environment()
fun createAec3FactoryWithConfig(config: Aec3Config): Aec3Factory = Aec3Factory(config)
fun createAec3AudioBuffer(sampleRateHz: Int, channels: Int): Aec3AudioBuffer {
    require(channels == 1) { "mono only" }
    return Aec3AudioBuffer(sampleRateHz)
}
fun createAec3EchoControl(factory: Aec3Factory, env: Aec3Environment, sampleRateHz: Int, renderCh: Int, captureCh: Int): Aec3EchoControl {
    require(renderCh == 1 && captureCh == 1) { "mono only" }
    return Aec3EchoControl(sampleRateHz)
}
