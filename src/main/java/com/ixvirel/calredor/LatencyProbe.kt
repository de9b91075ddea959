package com.ixvirel.calredor

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.SystemClock
import com.ixvirel.calredor.inject.MicInjector
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 延迟自检采集器。
 *
 * 采集：芯片/机型（SOC_MANUFACTURER/SOC_MODEL/HARDWARE/BOARD）、温控状态与 thermalHeadroom、
 * 电池温度/电量/是否接电源、省电模式、电池优化白名单、CPU 频率比例（相对 cpuinfo_max）、
 * 系统/App CPU 负载、系统可用内存 + lowMemory、进程 PSS、输出路由，
 * 以及 MicInjector 的性能档实测（perfRtf/perfEst）、丢块数、前后台延迟统计与慢应用。
 */
object LatencyProbe {

    /**
     * Volatile because exportText may read these from a thread other than the one calling run.
     */
    @Volatile var lastText: String = ""
    @Volatile var lastAt: Long = 0

    fun collect(ctx: Context, tierSetting: Int, backend: String): LatencySnapshot {
        val app = ctx.applicationContext
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // CPU 负载：间隔 500ms 采样
        val cpu0 = sysCpu()
        val p0 = android.os.Process.getElapsedCpuTime()
        val t0 = SystemClock.elapsedRealtime()

        val soc: String?
        val oem: String?
        // 取不到、空白或 "unknown" 时记为 null
        if (Build.VERSION.SDK_INT >= 31) {
            soc = runCatching { Build.SOC_MODEL }.getOrNull()
                    ?.takeIf { it.isNotBlank() && it != "unknown" }
            oem = runCatching { Build.SOC_MANUFACTURER }.getOrNull()
                    ?.takeIf { it.isNotBlank() && it != "unknown" }
        } else { soc = null; oem = null }

        val thermal = if (Build.VERSION.SDK_INT >= 29) runCatching { pm.currentThermalStatus }.getOrDefault(-1) else -1
        val headroom = if (Build.VERSION.SDK_INT >= 30) {
            // NaN or negative headroom is dropped as invalid.
            runCatching { pm.getThermalHeadroom(10) }.getOrNull()?.takeIf { !it.isNaN() && it >= 0f }
        } else null

        // A null receiver only returns the sticky battery intent and registers nothing.
        val bi = runCatching { app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }.getOrNull()
        val temp = bi?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE && it > 0 }?.let { it / 10f }
        val level = bi?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bi?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Integer percent, so 45 of 50 gives 90; a missing or zero scale gives null.
        val battPct = if (level >= 0 && scale > 0) level * 100 / scale else null
        // 是否接电源；取不到电池广播时为 null
        val onPower = bi?.let { intent ->
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1).let { p -> p > 0 }
        }

        val (maxFreq, curFreq) = freq()

        val mi = ActivityManager.MemoryInfo()
        val memOk = runCatching { am.getMemoryInfo(mi); true }.getOrDefault(false)
        val pss = runCatching {
            // totalPss is in KB, so this is MB.
            val mi2 = Debug.MemoryInfo(); Debug.getMemoryInfo(mi2); mi2.totalPss / 1024L
        }.getOrNull()
        val outRoute = output(app)

        // 实测性能值只在注入运行中且 perfRtf 有效时采用
        val micLive = MicInjector.liveOn && MicInjector.perfRtf >= 0f
        // 注入端上报的系统温度，越界视为无效
        val live = MicInjector.liveOn
        val sysT: Float? = if (live) runCatching { MicInjector.sysStat()?.temp }.getOrNull()
            ?.takeIf { it > 0f && it < 150f } else null

        // Blocks the calling thread for 500 ms; every read above and below this sleep sits inside
        // the CPU window.
        Thread.sleep(500)
        val cpu1 = sysCpu(); val p1 = android.os.Process.getElapsedCpuTime(); val t1 = SystemClock.elapsedRealtime()
        // At least 1 so the division below never hits zero.
        val ncores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        // Process CPU share across all cores over the sampling window, both in ms: 200 ms CPU over
        // 500 ms on 4 cores gives 200*100/(4*500) = 10%.
        val appP = if (t1 > t0) ((p1 - p0) * 100f / (ncores * (t1 - t0))).coerceIn(0f, 100f) else null
        // System busy share from /proc/stat jiffy deltas; null when either read failed or no
        // jiffies elapsed.
        val sysP = if (cpu0 != null && cpu1 != null && cpu1.first > cpu0.first)
            ((cpu1.second - cpu0.second) * 100f / (cpu1.first - cpu0.first)).coerceIn(0f, 100f) else null

        return LatencySnapshot(
            oem, soc, Build.HARDWARE, Build.BOARD,
            thermal, headroom, sysT, temp,
            maxFreq, curFreq,
            battPct, onPower,
            runCatching { pm.isPowerSaveMode }.getOrNull(),
            runCatching { pm.isIgnoringBatteryOptimizations(app.packageName) }.getOrNull(),
            if (memOk) mi.availMem shr 20 else null,
            if (memOk) mi.totalMem shr 20 else null,
            if (memOk) mi.lowMemory else null,
            if (memOk) mi.threshold shr 20 else null,
            pss, appP, sysP,
            micLive, tierSetting,
            MicInjector.perfBlk,
            backend,
            if (micLive) MicInjector.perfRtf else null,
            if (micLive) MicInjector.perfEst else null,
            MicInjector.latStats.recentDrops(System.currentTimeMillis()),
            outRoute,
            MicInjector.latStats.phase(true),
            MicInjector.latStats.phase(false),
            if (MicInjector.liveOn) MicInjector.slowApp else null,
        )
    }

    /** /proc/stat 聚合：总 jiffies、busy jiffies（非 idle/iowait）。 */
    private fun sysCpu(): Pair<Long, Long>? = try {
        val parts = File("/proc/stat").bufferedReader().use { it.readLine() }
            .trim().split(Regex("\\s+"))
        val v = parts.drop(1).mapNotNull { it.toLongOrNull() }
        // Only the aggregate "cpu" line is accepted, and it needs at least 4 numbers for the idle
        // field.
        if (parts.firstOrNull() != "cpu" || v.size < 4) null
        else {
            val total = v.sum()
            // Idle counts both idle and iowait (4th and 5th numbers); iowait is taken as 0 if
            // absent.
            val idle = v[3] + (v.getOrNull(4) ?: 0L)
            total to (total - idle)
        }
    } catch (_: Throwable) { null }

    /** cpufreq 节流比例：min(大核 scaling_max/cpuinfo_max)、平均(cur/cpuinfo_max)。 */
    private fun freq(): Pair<Float?, Float?> = try {
        var minRatio: Float? = null
        val curSum = mutableListOf<Float>()
        // 只看大核频率；大核列表取不到时看全部核
        val big = runCatching { CpuPin.bigCores() }.getOrDefault(emptyList()).ifEmpty {
            (0 until Runtime.getRuntime().availableProcessors()).toList()
        }
        for (i in big) {
            val base = "/sys/devices/system/cpu/cpu$i/cpufreq"
            val hw = rd("$base/cpuinfo_max_freq")
            // Skips cores with an unreadable or zero hardware max, which also avoids dividing by
            // zero.
            if (hw == null || hw <= 0) continue
            // Keeps the lowest scaling_max/cpuinfo_max ratio, so one throttled big core is enough
            // to show: 1800000/2400000 = 0.75.
            rd("$base/scaling_max_freq")?.let { s -> val r = s.toFloat() / hw; minRatio = minOf(minRatio ?: r, r) }
            rd("$base/scaling_cur_freq")?.let { curSum += it.toFloat() / hw }
        }
        // Both values are null when no core could be read.
        minRatio to (if (curSum.isEmpty()) null else curSum.average().toFloat())
    } catch (_: Throwable) { null to null }

    private fun rd(p: String) = runCatching { File(p).readText().trim().toLongOrNull() }.getOrNull()

    @Suppress("DEPRECATION")
    internal fun output(ctx: Context): LatOutput = runCatching {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val out = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val t = out.map { it.type }.toSet()
        val sco = if (Build.VERSION.SDK_INT >= 31)
            setOf(AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER) else emptySet()
        // Order sets priority: an active SCO link wins over any LE, A2DP or wired device that is
        // also connected.
        if (am.isBluetoothScoOn) LatOutput.BT_SCO
        else {
            val comm = if (Build.VERSION.SDK_INT >= 31) am.communicationDevice else null
            when {
                comm?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> LatOutput.BT_SCO
                // BLE types exist only from API 31; before that this set is empty and never
                // matches.
                t.any { it in sco } -> LatOutput.BT_LE
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP in t -> LatOutput.BT_A2DP
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES in t || AudioDeviceInfo.TYPE_WIRED_HEADSET in t -> LatOutput.WIRED
                AudioDeviceInfo.TYPE_USB_HEADSET in t || AudioDeviceInfo.TYPE_USB_DEVICE in t -> LatOutput.USB
                else -> LatOutput.SPEAKER
            }
        }
    }.getOrDefault(LatOutput.UNKNOWN)

    /** 执行一次自检：采集→判定→写日志→存最近一次。返回快照与报告。 */
    fun run(ctx: Context, tierSetting: Int, backend: String): Pair<LatencySnapshot, LatencyReport> {
        val s = collect(ctx, tierSetting, backend)
        val r = LatencyAdvisor.evaluate(s)
        val line = LatencyAdvisor.logLine(s, r)
        lastText = line
        lastAt = System.currentTimeMillis()
        L.i("延迟自检：$line")
        return s to r
    }

    /** 导出用：最近一次结果 + 前后台延迟统计。 */
    fun exportText(): String {
        val dp = LatencyAdvisor.phase(MicInjector.latStats.phase(true))
        val dbg = LatencyAdvisor.phase(MicInjector.latStats.phase(false))
        // Time stays empty when no check has run yet.
        val time = if (lastAt > 0L) SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date(lastAt)) else ""
        val head = if (lastText.isNotEmpty())
            "最近一次延迟自检（$time）：$lastText\n"
        else "最近一次延迟自检：未做\n"
        return head + "本次 / 上次变声延迟统计：前台=$dp 后台=$dbg"
    }
}
