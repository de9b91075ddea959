/*
 * Records why the app's process last died and decides whether the next launch should run in a
 * reduced safe mode. onAppCreate installs an uncaught-exception handler and then turns new
 * crash-like entries in the system exit history into reports. onLaunch reads a boot marker left by
 * the previous run, and onFirstFrame deletes that marker after a 5 s delay, so a marker that is
 * still there means the prior run died early. That raises a streak counter, and a streak of two
 * turns on safe mode. All state is small files under filesDir/crash plus three volatile flags, and
 * each saved report's locations are recorded for lastReport.
 */
package com.ixvirel.calredor

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃守卫：典型 Android app 碰不上的一类问题 —— 原生 C++ 插件
 * （libmicmask_tailscale.so）SIGSEGV 直接杀进程。本模块负责：
 *
 *  • Java 未捕获异常：自己装 handler，写文件并保存报告，再交回原 handler。
 *  • 原生崩溃 / ANR：读 ApplicationExitInfo 归因 + 抽取 traces / tombstone 可读字符串。
 *  • 启动监督：上次启动是否崩溃、连续崩溃次数 → 「安全模式」启动，避免崩溃环。
 *  • 子系统标记：enter/leave 标记，下次启动可用 diedIn 归因。
 *  • 报告持久化：files/crash + Android/data 外部目录 + Download/CalreDor。
 */
object CrashGuard {

    /**
     * Component key for enter, leave and diedIn; the marker file is named comp- followed by this
     * value.
     */
    const val COMP_TAILSCALE = "tailscale"

    // 每进程幂等：CrashGuard.onLaunch 在安全模式重建时会再次进入，不能连坐增计/重复落文件。
    @Volatile private var decided = false

    /** 本进程是否以安全模式启动（用户选择或连续崩溃自动进入） */
    @Volatile var safeMode: Boolean = false
        /**
         * Only ever set to true here, so once on it stays on for the rest of the process.
         */
        private set

    /**
     * 是否因「连续崩溃」自动进入安全模式。与 safeMode 分开：safeMode 也可能是用户选择的。
     */
    @Volatile var autoSafe: Boolean = false
        private set

    /**
     * Builds a fresh SimpleDateFormat per call, so the crash handler on another thread shares no
     * formatter state with other callers.
     */
    private fun now(fmt: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(fmt, Locale.US).format(Date())

    /**
     * mkdirs runs on every call so any helper can write without checking first; an existing
     * directory is left untouched.
     */
    fun dir(ctx: Context): File = File(ctx.applicationContext.filesDir, "crash").apply { mkdirs() }
    private fun f(ctx: Context, n: String) = File(dir(ctx), n)

    // 安全读写：崩溃诊断工具绝不能自己崩。写完用 FileDescriptor.sync() 显式刷盘。
    private fun writeFile(f: File, s: String) {
        // Failures are swallowed, so callers cannot tell whether a marker was written; text is
        // encoded with the platform default charset.
        runCatching { f.outputStream().use { it.write(s.toByteArray()); it.fd.sync() } }
    }

    /**
     * Returns null both for a missing file and for a read error.
     */
    private fun readFile(f: File): String? = runCatching { if (f.isFile) f.readText() else null }.getOrNull()

    @Volatile private var appCtx: Context? = null

    /**
     * Application.onCreate 调用一次（进程启动期，最早时机）。安装 Java 崩溃
     * handler + 收集上次 native 崩溃报告。两步各自 runCatching——OEM 固件若让
     * 某个 API 抛意外异常，不能把诊断模块自己崩掉。
     */
    fun onAppCreate(ctx: Context) {
        appCtx = ctx.applicationContext
        runCatching { installJavaHandler(ctx.applicationContext) }
        runCatching { collectExits(ctx.applicationContext) }
    }

    /**
     * 进程内每次 Activity 创建都会调用。只在每个进程的第一次调用里读档 + 判定，
     * 返回是否有上次崩溃待回报（首次发现时为 true）；同进程重建直接返回 false，
     * 绝不再写档/累计。
     *
     * 安全模式 = 用户强制（safe_once，一次性）或连续 ≥2 次启动崩溃（自动）。
     */
    fun onLaunch(ctx: Context) = runCatching {
        val app = ctx.applicationContext
        // Marker format is "pid=N t=ms ver=name"; prevBootCrashed parses only the pid.
        val bootF = f(app, "boot")
        if (decided) {
            // 同进程重建：只在无标记时补写本进程标记。绝不再做累计/判定/清旗/待回报。
            if (!bootF.exists()) writeFile(bootF, "pid=${android.os.Process.myPid()} t=${System.currentTimeMillis()} ver=${verName(app)}")
            return@runCatching false
        }
        // Set before any file is read, so later Activities in this process take the early branch
        // even if the rest throws and false is returned.
        decided = true
        val prev = readFile(bootF)
        // A missing or malformed streak file counts as 0.
        val prevStreak = readFile(f(app, "streak"))?.trim()?.toIntOrNull() ?: 0
        // 上次若崩了：streak+1。否则归零。
        val crashed = prev?.takeIf { prevBootCrashed(app, it) }
        val streak = if (crashed != null) prevStreak + 1 else 0
        writeFile(f(app, "streak"), streak.toString())
        // 安全模式原因：用户强制（safe_once，一次性）/ 连续崩溃（streak≥2 自动）。
        val forced = f(app, "safe_once").let { it.exists() && it.delete() }
        if (forced) safeMode = true
        // 连续 ≥2 次才自动安全（单次崩溃可能是偶发，自愈不打扰）
        if (streak >= 2) {
            safeMode = true
            autoSafe = true
        }
        if (safeMode) {
            L.w(
                "安全模式启动：" + (if (autoSafe) "连续 $streak 次启动崩溃，自动进入" else "用户选择") +
                    "；本次不自动启动插件、不恢复悬浮窗、传音不自动连接"
            )
        }
        // Keyed by the hash of the marker text, which carries pid and a millisecond time, so one
        // dead boot is reported once; two different boots with equal hashes would share a key.
        if (crashed != null && !f(app, "prompted_${crashed.hashCode()}").exists()) {
            writeFile(f(app, "prompted_${crashed.hashCode()}"), "1")
            // 清掉 7 天前的旧标记
            dir(app).listFiles()?.filter { it.name.startsWith("prompted_") && System.currentTimeMillis() - it.lastModified() > 7 * 86_400_000L }?.forEach { it.delete() }
            writeFile(f(app, "pending"), JSON(crashed, streak))
            // Removed here, so in this branch the marker for this run is written only by a later
            // onLaunch call in the same process that finds it absent.
            bootF.delete()
            true
        } else {
            // 正常：写本次标记供下次读档。进程稳定后 onFirstFrame 会删它，
            // 所以「标记残留」= 本次没撑过稳定窗口就被杀 = 崩溃。
            writeFile(bootF, "pid=${android.os.Process.myPid()} t=${System.currentTimeMillis()} ver=${verName(app)}")
            false
        }
    }.getOrDefault(false)

    /**
     * Yields {"boot": marker text, "streak": n, "autoSafe": flag}, which pending() parses back.
     */
    private fun JSON(prev: String, streak: Int) =
        org.json.JSONObject().put("boot", prev).put("streak", streak).put("autoSafe", autoSafe).toString()

    /**
     * Activity 出首帧时调用，5s 后清 boot 标记 + streak——进程撑过这个窗口视为稳定。
     * （没撑过的崩，下次 onLaunch 读到残留 boot 就累计 streak，达阈值自动安全。）
     */
    fun onFirstFrame(ctx: Context) {
        val app = ctx.applicationContext
        // Posts to the main looper whatever thread calls this; if the process dies within 5000 ms
        // the delete never runs and the marker stays.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            runCatching { f(app, "boot").delete(); writeFile(f(app, "streak"), "0") }
        }, 5000L)
    }

    /** 设「仅下次启动安全模式」旗 */
    fun requestSafeOnce(ctx: Context) { writeFile(f(ctx, "safe_once"), now()) }

    /**
     * Null for a missing file or unparsable JSON; the file stays until clearPending.
     */
    fun pending(ctx: Context): org.json.JSONObject? = readFile(f(ctx, "pending"))?.let {
        runCatching { org.json.JSONObject(it) }.getOrNull()
    }
    fun clearPending(ctx: Context) { f(ctx, "pending").delete() }

    private fun prevBootCrashed(c: Context, prev: String): Boolean {
        // Any doubt counts as a crash: an unparsable pid, API below 30, no ActivityManager, no
        // record, or a thrown lookup. Only a recorded non-crash reason clears it.
        val pid = Regex("pid=(\\d+)").find(prev)?.groupValues?.get(1)?.toIntOrNull() ?: return true
        if (Build.VERSION.SDK_INT < 30) return true
        val am = c.getSystemService(ActivityManager::class.java) ?: return true
        // runCatching 必须套在 .firstOrNull() 外面：getHistoricalProcessExitReasons
        // 在部分 OEM 固件上会抛 SecurityException / IllegalArgumentException / DeadSystem。
        val e = runCatching { am.getHistoricalProcessExitReasons(c.packageName, pid, 1).firstOrNull() }.getOrNull()
            ?: return true
        // Example: self-exit with status 0 counts as clean and resets the streak; the same exit
        // with status 2 counts as a crash.
        return isCrash(e.reason, e.status)
    }

    /**
     * False below API 30. Crashes are native or Java crashes, ANRs, initialization failures and
     * self-exits with nonzero status; other reasons such as low memory do not count.
     */
    private fun isCrash(reason: Int, status: Int) = Build.VERSION.SDK_INT >= 30 && run {
        reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
        reason == ApplicationExitInfo.REASON_CRASH ||
        reason == ApplicationExitInfo.REASON_ANR ||
        reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ||
        (reason == ApplicationExitInfo.REASON_EXIT_SELF && status != 0)
    }

    /** 给某个子系统标记进入（重 FFI 调用前），异常杀死后下次可归因 */
    fun enter(ctx: Context, comp: String, what: String) =
        writeFile(f(ctx, "comp-$comp"), "${now()} pid=${android.os.Process.myPid()} $what")

    /** 子系统离开（干净返回）时删标记 */
    fun leave(ctx: Context, comp: String) { f(ctx, "comp-$comp").delete() }

    /** 下次启动时读取某子系统的上次死亡记录（读完即删） */
    fun diedIn(ctx: Context, comp: String): String? {
        // Consumes the record: returns "time pid=N what" and deletes it, so a second call returns
        // null until enter writes again.
        val f = f(ctx, "comp-$comp"); val s = readFile(f) ?: return null; f.delete(); return s
    }

    // ── Java 崩溃：自己装 handler ──
    private fun installJavaHandler(c: Context) {
        // The previous handler is captured before replacement so the new one can chain to it.
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
                val stack = sw.toString()
                val body = buildString {
                    append("类型：Java 未捕获异常\n")
                    append("线程：").append(t.name).append('\n')
                    append("组件：").append(componentOf(stack)).append('\n')
                    append("摘要：").append(e.javaClass.name).append(": ").append(e.message ?: "").append("\n\n--- 堆栈 ---\n")
                    // The report body keeps at most the first 48,000 characters of the trace.
                    append(sw.toString().take(48_000))
                }
                // collectExits attaches this file on a later start when the exit reason is a Java
                // crash; each uncaught exception overwrites it.
                writeFile(f(c, "java-last.txt"), "${now()}\n$body")
                saveReport(c, "java", body)
            }
            // Runs even if report writing threw, so the previous handler still gets the exception;
            // with none, nothing further happens here.
            old?.uncaughtException(t, e)   // 交回原 handler 照常处理
        }
    }

    // ── native/ANR 崩溃：读 ApplicationExitInfo ──
    /**
     * Application.onCreate 每次进程启动都调用；只处理水位线（seen_exit）之后新出现的退出，
     * 免得每次启动都把已读过的旧退出事件重新当成新故障。
     */
    @Synchronized
    fun collectExits(c: Context): List<String> {
        if (Build.VERSION.SDK_INT < 30) return emptyList()
        val am = c.getSystemService(ActivityManager::class.java) ?: return emptyList()
        val seenF = f(c, "seen_exit")
        // 还没有水位线时只看近三天内的退出，不重放很久以前的历史崩溃。
        val since = readFile(seenF)?.trim()?.toLongOrNull()
            ?: (System.currentTimeMillis() - 3 * 86_400_000L)
        val exits = runCatching {
            // pid 0 asks for exits of any process of this package, newest first, at most 16.
            am.getHistoricalProcessExitReasons(c.packageName, 0, 16)
        }.getOrElse { emptyList() }
            .filter { it.timestamp > since }
            .sortedBy { it.timestamp }
        if (exits.isEmpty()) return emptyList()
        // 先推进并落盘水位线，再分析：若后续处理被系统强杀，也不会反复
        // 读取同一条旧 exit reason。
        writeFile(seenF, exits.maxOf { it.timestamp }.toString())
        val reports = mutableListOf<String>()
        for (e in exits) {
            if (!isCrash(e.reason, e.status)) continue
            val reason = e.reason
            // Capped near 2 MiB; a missing stream or a read failure gives null, which becomes an
            // empty trace.
            val trace = runCatching { e.traceInputStream?.use { readCapped(it, 2 * 1024 * 1024) } }.getOrNull()
            // ANR traces = 文本，取前 120 行；native 崩溃 = tombstone = protobuf，不能直接
            // UTF-8 解码，改抽可读字符串。
            val textTrace = when {
                trace == null -> ""
                reason == ApplicationExitInfo.REASON_ANR -> String(trace, Charsets.UTF_8).lineSequence().take(120).joinToString("\n")
                else -> tombstoneStrings(trace)
            }
            // Java 崩溃：附上 handler 落下的最近一次 Java 异常
            val javaLast = if (reason == ApplicationExitInfo.REASON_CRASH) readFile(f(c, "java-last.txt")) else null
            // Concatenated only so componentOf can search all available text at once.
            val stack = textTrace + javaLast.orEmpty() + e.description.orEmpty()
            val body = buildString {
                append("类型：").append(exitName(reason))
                    .append(if (reason == ApplicationExitInfo.REASON_EXIT_SELF) "（status=${e.status}，Go 运行时 panic 等会这样退出）" else "")
                    .append('\n')
                append("进程：").append(e.processName).append(" pid=").append(e.pid).append('\n')
                // Formats the exit's own timestamp, not the current time.
                append("时间：").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(e.timestamp))).append('\n')
                append("组件：").append(componentOf(stack)).append('\n')
                append("系统描述：").append(e.description ?: "（无）").append('\n')
                append("status=").append(e.status).append(" importance=").append(e.importance)
                    .append(" pss=").append(e.pss / 1024).append("MB rss=").append(e.rss / 1024).append("MB\n")
                signalLine(textTrace)?.let { append("信号：").append(it).append('\n') }
                if (javaLast != null) append("\n--- Java 异常（同次）---\n").append(javaLast.take(24_000)).append('\n')
                if (textTrace.isNotEmpty()) {
                    append("\n--- ").append(if (reason == ApplicationExitInfo.REASON_ANR) "ANR traces（前 120 行）" else "tombstone 摘要（可读字符串）").append(" ---\n")
                    append(textTrace).append('\n')
                } else if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    append("\n（系统没有提供 tombstone：Android 12 以下或厂商关闭）\n")
                }
            }
            reports += body
            // A Java crash with a stored exception was already saved by the handler, so it only
            // joins the returned list. Other non-ANR reasons, including a Java crash without that
            // file, are saved as "native".
            if (reason == ApplicationExitInfo.REASON_CRASH && javaLast != null) continue  // 已在 java 报告里
            saveReport(c, if (reason == ApplicationExitInfo.REASON_ANR) "anr" else "native", body)
        }
        return reports
    }

    /** 有上限读取，防一份异常大的 ANR traces 打爆内存。 */
    private fun readCapped(ins: java.io.InputStream, max: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        // The cap is checked before each read, so the result can exceed max by up to one 16 KiB
        // buffer.
        while (out.size() < max) {
            val n = ins.read(buf); if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * 从原生崩溃的 tombstone 中抽取可读字符串（不是解码：tombstone 是 protobuf，
     * 直接 UTF-8 解码会乱码）。只抽长度 ≥5 的印刷字符序列，优先保留
     * `SIG*` / abort / calredor / fatal / panic / Cause 之类锚点，最多 160 条。
     */
    fun tombstoneStrings(b: ByteArray): String {
        val out = LinkedHashSet<String>()
        val sb = StringBuilder()
        var i = 0
        // Scanning stops once 400 distinct strings are collected; the set drops duplicates and
        // keeps first-seen order.
        while (i < b.size && out.size < 400) {
            val c = b[i].toInt() and 0xFF
            // Only printable ASCII 0x20–0x7E extends a run; any other byte ends it.
            if (c in 0x20..0x7E) sb.append(c.toChar()) else { flush(sb, out) }
            i++
        }
        flush(sb, out)
        // "calredor" is matched case-sensitively, the other anchors ignoring case.
        val kept = out.filter {
            it.startsWith("SIG") || it.contains("abort", true) || it.contains("calredor") ||
                it.contains("fatal", true) || it.contains("panic", true) || it.contains("Cause", true)
        }
        // Example: 300 distinct strings with 10 anchored gives those 10 first, then the first 150
        // others in scan order.
        return (kept + out.filterNot { it in kept }).take(160).joinToString("\n")
    }

    private fun flush(sb: StringBuilder, out: LinkedHashSet<String>) {
        // Length is checked before trimming, so a run such as "  ab " is kept as "ab".
        if (sb.length >= 5) out += sb.toString().trim()
        sb.setLength(0)
    }

    /** 从印刷字符串里抽出信号行（SIGSEGV SEGV_MAPERR 等） */
    private fun signalLine(s: String): String? {
        // Signal and code are found independently anywhere in the text; e.g. "SIGABRT" plus
        // "SI_TKILL" gives "SIGABRT SI_TKILL", and a signal with no code returns the signal alone.
        val sig = Regex("\\b(SIG[A-Z]{2,6})\\b").find(s)?.value ?: return null
        val code = Regex("\\b((SEGV|BUS|ILL|FPE|SI|TRAP)_[A-Z_]+)\\b").find(s)?.value
        return if (code != null) "$sig $code" else sig
    }

    /** 从堆栈关键字归因到组件（用户只需知道「哪部分出问题」） */
    fun componentOf(s: String) = when {
        // tailscale 必须排在其它组件之前判定，免得 Tailscale 崩溃被误标成别的组件。
        s.contains("libmicmask_tailscale") || s.contains("calredor.ts.") || s.contains("LinkTailscale") || s.contains("tailscale", true) -> "Tailscale 插件"
        s.contains("libmicmask_vocoder") || s.contains("NeonVocoder") -> "NEON 声码器"
        s.contains("libQnn") || s.contains("Qnn") -> "QNN NPU"
        s.contains("onnxruntime") -> "ONNX Runtime"
        s.contains("garronex", true) -> "声纹聚焦（Garronex）"
        s.contains("aec3", true) || s.contains("webrtc", true) -> "软件回声消除（AEC3）"
        s.contains("calredor.link.") -> "传音"
        s.contains("calredor.inject.") -> "注入"
        s.contains("calredor.ui2.") || s.contains("androidx.compose") -> "界面"
        else -> "未知"
    }

    /** 本应用最近的退出记录快照（只读，不推进水位线、不消费 pending） */
    fun exitSnapshot(c: Context): String {
        // Unlike collectExits, this never touches seen_exit; it lists up to 8 records with reason
        // as a raw integer.
        if (Build.VERSION.SDK_INT < 30) return "系统版本未提供退出历史"
        return try {
            val am = c.getSystemService(ActivityManager::class.java) ?: return "系统退出记录不可用"
            val r = am.getHistoricalProcessExitReasons(c.packageName, 0, 8)
            r.joinToString("\n") { "timeMs=${it.timestamp} process=${it.processName} pid=${it.pid} reason=${it.reason} status=${it.status}" }
                .ifEmpty { "系统未返回本应用的退出记录" }
        } catch (e: RuntimeException) {
            "读取本应用退出历史失败 ${e.javaClass.simpleName}"
        }
    }

    private fun exitName(r: Int) = when (r) {
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "原生崩溃"
        ApplicationExitInfo.REASON_CRASH -> "Java 崩溃"
        ApplicationExitInfo.REASON_ANR -> "无响应（ANR）"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "初始化失败"
        ApplicationExitInfo.REASON_EXIT_SELF -> "异常退出"
        else -> "原因 $r"
    }

    // ── 分享/持久：files/crash（进程事后也能读，免权限，让用户手动导出）+ 系统「下载」 ──

    /**
     * @return 保存位置的 **路径串** 列表。
     */
    fun saveReport(c: Context, kind: String, body: String): List<String> {
        // Names have one-second resolution, so two reports of the same kind in one second share a
        // name and the app-directory copies overwrite each other.
        val name = "crash-${now("yyyyMMdd-HHmmss")}-$kind.txt"
        val full = buildString {
            append("CalreDor 崩溃报告\n")
            append("记录时间：").append(now("yyyy-MM-dd HH:mm:ss Z")).append("\n")
            append("版本：").append(verName(c)).append("\n")
            append("设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            append("ABI：").append(Build.SUPPORTED_ABIS.joinToString(",")).append("\n\n")
            append(body).append("\n\n")
            // Adds the last 200 lines from each of the two newest log files.
            append("--- 最近日志（尾部）---\n").append(logTail(c, 200)).append('\n')
            tsTail(c)?.let { append("\n--- Tailscale 插件进程 stderr / 日志（尾部）---\n").append(it).append('\n') }
        }
        val saved = mutableListOf<String>()      // 保存位置路径串
        // 0) crash 目录：只保留最近 10 份报告。
        val d = dir(c)
        runCatching {
            // Entries in saved are display paths, not absolute file paths.
            File(d, name).writeText(full); saved += "files/crash/$name"
        }
        // Pruning runs even if the write failed and keeps the ten newest crash- files by
        // modification time; marker files do not match the prefix.
        d.listFiles()?.filter { it.name.startsWith("crash-") }?.sortedByDescending { it.lastModified() }
            ?.drop(10)?.forEach { it.delete() }
        // 0b) App 外部专属目录：无需存储权限，同样只保留最近 10 份。
        runCatching {
            // error() throws, so runCatching skips this location when there is no external files
            // directory.
            val ext = File(c.getExternalFilesDir(null) ?: error("no ext"), "crash").apply { mkdirs() }
            File(ext, name).writeText(full)
            ext.listFiles()?.filter { it.name.startsWith("crash-") }?.sortedByDescending { it.lastModified() }
                ?.drop(10)?.forEach { it.delete() }
            saved += "Android/data/${c.packageName}/files/crash/$name"
        }
        // 1) Download/CalreDor（API29+，无需权限）——桌面 adb pull /sdcard/Download/CalreDor/
        if (Build.VERSION.SDK_INT >= 29) runCatching {
            val vals = android.content.ContentValues().apply {
                put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name)
                put(android.provider.MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/CalreDor")
            }
            val uri = c.contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, vals)
                ?: error("insert")
            c.contentResolver.openOutputStream(uri)!!.use { it.write(full.toByteArray()) }
            saved += "下载/CalreDor/$name"
        }
        // First line is the file name, then one line per saved location; written even when no
        // location succeeded.
        writeFile(f(c, "last_report"), (listOf(name) + saved).joinToString("\n"))
        return saved
    }

    /** 最近一次保存的报告：(文件名, 位置路径串列表)。 */
    fun lastReport(c: Context): Pair<String, List<String>>? {
        val raw = readFile(f(c, "last_report")) ?: return null
        val lines = raw.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return null
        return lines.first() to lines.drop(1)
    }

    /** 最近两份日志文件各尾部 */
    private fun logTail(c: Context, lines: Int): String = runCatching {
        // Newest two files are taken, then reversed so the older one is printed first.
        val logs = File(c.filesDir, "logs").listFiles()
            ?.filter { it.name.startsWith("calredor-") && it.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() }.orEmpty()
        logs.take(2).reversed().joinToString("\n") { "## ${it.name}\n" + tail(it, lines) }
    }.getOrDefault("（读不到日志）")

    /** Tailscale 插件进程 stderr + 插件日志尾部；都没有时返回 null */
    private fun tsTail(c: Context): String? {
        val parts = listOf("tailscale-stderr.log", "tailscale-plugin.log").mapNotNull { n ->
            val fl = File(File(c.filesDir, "logs"), n)
            // Up to 80 lines each; empty or missing files are skipped.
            if (fl.isFile && fl.length() > 0) "## $n\n" + tail(fl, 80) else null
        }.joinToString("\n")
        return parts.ifEmpty { null }
    }

    /** 只读文件最后 ~64KB 的最后 lines 行 */
    fun tail(f: File, lines: Int): String = runCatching {
        java.io.RandomAccessFile(f, "r").use { raf ->
            val len = raf.length()
            // Example: a 200 KB file is read from byte 200·1024 − 65,536 onward; the first line
            // may be partial.
            val start = maxOf(0L, len - 64 * 1024)
            raf.seek(start)
            val buf = ByteArray((len - start).toInt()); raf.readFully(buf)
            // Decoded with the default charset; a multi-byte character cut at the start may come
            // out garbled.
            String(buf).lines().takeLast(lines).joinToString("\n")
        }
    }.getOrDefault("")

    /**
     * Returns "?" on failure; a null versionName prints as "null (code)".
     */
    fun verName(c: Context) = runCatching {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        "${pi.versionName} (${PackageInfoCompat.getLongVersionCode(pi)})"
    }.getOrDefault("?")

    /** 当前 versionCode，读不到时为 0 */
    fun versionCode(c: Context) = runCatching {
        PackageInfoCompat.getLongVersionCode(c.packageManager.getPackageInfo(c.packageName, 0))
    }.getOrDefault(0L)
}
