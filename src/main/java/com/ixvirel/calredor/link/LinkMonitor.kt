package com.ixvirel.calredor.link

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.ixvirel.calredor.L
import com.ixvirel.calredor.tr

/**
 * 接收侧传音：把收到的音频即时回放为耳返。
 */
object LinkMonitor {
    // 0 关 / 1 自动（远端优先，远端 600ms 无数据时回退本地原声）/ 2 仅远端回传
    const val MODE_OFF = 0
    const val MODE_AUTO = 1
    const val MODE_REMOTE = 2

    const val SRC_NONE = 0
    const val SRC_VC = 1
    const val SRC_MON = 2
    const val SRC_RAW = 3
    const val SRC_SHELL = 4      // 本机变声（注入服务耳返）
    const val SRC_RX = 5         // 接收注入（送进目标应用的声音）
    private val freq = 48000
    private val frameSamp = 480
    private val buf = MmPlayout(40, 300)
    private val target = MmBufTarget(30, 100, 60, 160)

    @Volatile var mode = MODE_OFF
    @Volatile private var pathMs = 0
    @Volatile private var lastRemoteMs = 0L
    @Volatile private var lastAnyMs = 0L
    @Volatile private var trackThread: Thread? = null

    @Volatile var src = SRC_NONE
        private set
    @Volatile var latencyMs = -1
        private set
    // 接收耳返音量补偿（dB），回放时软削波防爆音。
    @Volatile var gainDb = 0

    // 用户可读的来源名称。
    fun label(s: Int = src): String = when (s) {
        SRC_VC -> tr("远端回传（对方变声后）")
        SRC_MON -> tr("远端回传（对方收到的声音）")
        SRC_RAW -> tr("本地原声（不是变声后的声音）")
        SRC_SHELL -> tr("本机变声（注入服务耳返）")
        SRC_RX -> tr("接收注入（送进目标应用的声音）")
        else -> tr("无")
    }

    // 网络来源；MODE_OFF 时忽略。
    fun remote(pcm: ShortArray, kind: Int, netMs: Int, jitterMs: Float, tcp: Boolean) {
        if (mode == MODE_OFF) return
        val t = System.currentTimeMillis()
        lastRemoteMs = t
        feed(pcm, kind, netMs, jitterMs, tcp, t)
    }

    // 本地原声：仅自动模式下、远端回传 600ms 内无数据时才播放。
    fun local(pcm: ShortArray, off: Int = 0, len: Int = pcm.size) {
        if (mode != MODE_AUTO) return
        val t = System.currentTimeMillis()
        // Local audio stays muted for 600 ms after the last remote packet.
        if (t - lastRemoteMs < 600) return
        // Copies only when a sub-range is given.
        feed(if (off == 0 && len == pcm.size) pcm else pcm.copyOfRange(off, off + len), SRC_RAW, 10, 0f, false, t)
    }

    // 注入服务耳返接管：切到 SHELL 来源并停掉本地回放；关闭时只清来源。
    fun shellActive(on: Boolean) {
        if (on) {
            // The running thread sees the cleared slot and exits on its next loop check.
            if (src != SRC_SHELL) { stopTrack(); src = SRC_SHELL; latencyMs = -1 }
        } else if (src == SRC_SHELL) {
            src = SRC_NONE
        }
    }

    @Synchronized
    private fun feed(pcm: ShortArray, kind: Int, netMs: Int, jitterMs: Float, tcp: Boolean, now: Long) {
        if (src != kind) {
            if (src != SRC_NONE && src != SRC_SHELL) L.i("传音：耳返来源 ${label(src)} → ${label(kind)}")
            else L.i("传音：耳返开始，来源 ${label(kind)}")
            // Clears the buffer so audio from the previous source is not played after the switch.
            src = kind; buf.clear()
        }
        // 本地原声固定 30ms 目标，网络来源按抖动自适应
        val targetMs = if (kind == SRC_RAW) 30 else target.update(jitterMs, tcp, 0, buf.underruns, now)
        buf.targetMs = targetMs; pathMs = netMs
        buf.write(pcm)
        lastAnyMs = now
        // feed is synchronized and startTrack sets trackThread before returning, so only one
        // playback thread starts.
        if (trackThread == null) startTrack()
        // 端到端延迟 = 网络路径 + 回放缓冲深度
        latencyMs = (if (netMs < 0) 0 else netMs) + buf.sizeMs()
    }

    private fun startTrack() {
        Thread({
            runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) }
            val minBuf = AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // 低延迟：MODE_STREAM + PERFORMANCE_MODE_LOW_LATENCY
            val t = runCatching { AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(freq).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(minBuf, frameSamp * 2 * 4))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .also { it.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY) }
                .build() }.getOrNull()
            // Clearing the slot lets the next feed try to open the track again.
            if (t == null) { L.w("传音：耳返 AudioTrack 打开失败"); trackThread = null; return@Thread }
            t.play()
            val out = ShortArray(frameSamp)
            try {
                // Playback stops when stopTrack or a newer thread replaces this one, when the mode
                // is off, or after 2000 ms with no feed.
                while (trackThread === Thread.currentThread() && mode != MODE_OFF && System.currentTimeMillis() - lastAnyMs < 2000) {
                    buf.read(out, frameSamp)
                    // 增益补偿：超过 0.7 的部分用 tanh 软饱和，避免硬削波
                    val dbv = gainDb
                    if (dbv > 0) {
                        val g = Math.pow(10.0, dbv / 20.0).toFloat(); val th = 0.7f
                        for (i in out.indices) {
                            val x = out[i].toFloat() / 32768f * g
                            val ax = kotlin.math.abs(x)
                            // Example: gainDb 6 gives g ≈ 2.0, so a sample at 0.5 becomes 1.0 and
                            // is softened to 0.7 + 0.3·tanh(1) ≈ 0.93.
                            val y = if (ax <= th) x else kotlin.math.sign(x) * (th + (1f - th) * kotlin.math.tanh(((ax - th) / (1f - th)).toDouble()).toFloat())
                            out[i] = (y * 32767f).toInt().coerceIn(-32768, 32767).toShort()
                        }
                    }
                    // A negative write result ends playback.
                    if (t.write(out, 0, out.size) < 0) break
                }
            } finally {
                runCatching { t.stop() }
                runCatching { t.release() }
                // Only the thread that still owns the slot resets state, so a replaced thread
                // cannot wipe a newer one's source; the SHELL source is kept.
                if (trackThread === Thread.currentThread()) { trackThread = null; if (src != SRC_SHELL) { src = SRC_NONE; latencyMs = -1 } }
            }
        }, "link-monitor").also { trackThread = it }.start()
    }

    private fun stopTrack() { trackThread = null; buf.clear() }
    fun stop() { stopTrack(); if (src != SRC_SHELL) src = SRC_NONE; latencyMs = -1 }
}
