/*
 * Collects app log lines in three places: a bounded in-memory deque, one file per process, and
 * logcat. It can also pack logs and crash files into a shareable zip. Every write goes through
 * add, which holds the object's lock while it picks a category, numbers the entry, appends it and
 * writes it to the file; logcat is written outside the lock. init opens the file and writes out
 * entries buffered before it, so early lines still reach disk. exportForShare builds a report
 * text, zips it with the log and crash files, and copies the zip to Downloads on API 29 and up.
 */
package com.ixvirel.calredor

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 应用日志：三处同时落 ——
 *  • 内存环形缓冲（日志页读 [entries] / [version]）；
 *  • files/logs/calredor-<启动时刻>.log，每进程一份，只留最近 [KEEP_FILES] 份（崩溃报告取最近两份的尾部）；
 *  • logcat（tag CalreDor）。
 * 任意线程可调。[init] 之前记的条目先留在内存，init 时补写进文件。
 */
object L {

    // 分类：按消息里的关键词归类，先匹配者胜；都不中归「其他」。
    private val CAT_KEYS = linkedMapOf(
        "传音" to listOf("传音"),
        "声纹" to listOf("声纹"),
        "NPU" to listOf("NPU", "QNN"),
        "更新" to listOf("更新", "使用教程"),
        "备份" to listOf("备份"),
        "音效" to listOf("音效", "效果包", "mim3", "语音包", "TTS"),
        "下载" to listOf("下载", "仓库", "清单", "Garronex"),
        "变声" to listOf("变声", "RVC", "ort ", "声码器", "相位锁定", "live ", "ADPF", "pth ", "index ", "录播", "转换", "延迟自检"),
        "崩溃" to listOf("安全模式", "崩溃"),
    )

    /** 日志页分类条的顺序 */
    val CATS: List<String> = CAT_KEYS.keys.toList() + "其他"

    /** 一条日志。time 形如 `12-16 21:04:09.123`（前 6 个字符是日期）。 */
    class Entry(val seq: Long, val level: Char, val cat: String, val msg: String, val thread: String, val time: String) {
        /**
         * The file line format is time, level/category, [thread], then the message.
         */
        fun line(): String = "$time $level/$cat [$thread] $msg"
    }

    private const val MAX = 5000        // 内存条数上限（日志页复制末 2000、分享末 3000）
    private const val KEEP_FILES = 10

    /**
     * buf is guarded by this object's lock. add removes the oldest entry once the size passes MAX.
     */
    private val buf = ArrayDeque<Entry>()
    private var seq = 0L
    /**
     * SimpleDateFormat is not thread-safe, so this instance is used only inside the synchronized
     * block in add.
     */
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private var dir: File? = null
    private var out: Writer? = null

    /** 缓冲每变一次加一；日志页比对它决定要不要重取列表。 */
    @Volatile var version = 0L
        private set

    /** 打开本进程的日志文件。同一目录重复调用什么也不做。 */
    @Synchronized
    fun init(ctx: Context) {
        val d = File(ctx.applicationContext.filesDir, "logs")
        // Comparing directories makes repeat calls a no-op. A context with a different files dir
        // closes the old writer and opens a new file there.
        if (d == dir) return
        runCatching { out?.close() }
        dir = d; out = null
        runCatching {
            d.mkdirs()
            val f = File(d, "calredor-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".log")
            // The file is opened in append mode, so a name reused within the same second adds to
            // that file instead of truncating it.
            out = FileOutputStream(f, true).bufferedWriter()
            // This writes out entries logged before init. Those are still in buf unless MAX pushed
            // them out or clearView removed them.
            buf.forEach { write(it) }
            // Logs are pruned newest-first by modification time. The file just opened counts
            // toward KEEP_FILES.
            d.listFiles()?.filter { it.name.startsWith("calredor-") && it.name.endsWith(".log") }
                ?.sortedByDescending { it.lastModified() }?.drop(KEEP_FILES)?.forEach { it.delete() }
        }
    }

    fun i(msg: String) = add('I', Log.INFO, msg)
    fun w(msg: String) = add('W', Log.WARN, msg)
    /** 指标：逐次计算的数值，日志页默认不显示 */
    fun m(msg: String) = add('M', Log.DEBUG, msg)
    fun e(msg: String, t: Throwable) {
        // The stack trace is added to the message, so it also goes into the buffer, the file and
        // logcat.
        val sw = StringWriter(); t.printStackTrace(PrintWriter(sw))
        add('E', Log.ERROR, msg + "\n" + sw.toString().trimEnd())
    }

    @Synchronized
    fun entries(): List<Entry> = buf.toList()

    /** 清屏：只清内存缓冲，文件照留 */
    @Synchronized
    fun clearView() { buf.clear(); version++ }

    private fun add(level: Char, prio: Int, msg: String) {
        val th = Thread.currentThread().name
        synchronized(this) {
            // The first category in map order whose keyword appears wins. "QNN 下载失败" goes to NPU,
            // because NPU comes before 下载 in the map.
            val cat = CAT_KEYS.entries.firstOrNull { (_, keys) -> keys.any { msg.contains(it) } }?.key ?: "其他"
            val e = Entry(++seq, level, cat, msg, th, timeFmt.format(Date()))
            buf.addLast(e)
            if (buf.size > MAX) buf.removeFirst()
            version++
            write(e)
        }
        // 日志本身绝不能抛（崩溃路径也在用）
        runCatching { Log.println(prio, "CalreDor", msg) }
    }

    // 每行立刻 flush：进程随时可能被杀，崩溃报告要读得到最后几行
    private fun write(e: Entry) {
        // Before init, or after a failed open, out is null and entries stay in memory only.
        val w = out ?: return
        runCatching { w.write(e.line()); w.write("\n"); w.flush() }
    }

    /**
     * 导出日志包：report.txt（类型、标题、问题、QQ、版本设备、退出记录）+ files/logs 全部 + 崩溃报告。
     * zip 放 cache/logs（FileProvider 可分享，旧包先清掉）；API 29+ 另存一份到「下载/CalreDor」。
     * @return (zip, 下载里的位置串；没存成为 null)
     */
    fun exportForShare(ctx: Context, title: String, problem: String, quick: Boolean, qq: String, kind: String): Pair<File, String?> {
        val app = ctx.applicationContext
        // The export logs itself first, so the zipped log file records that the export happened.
        i("导出日志：" + if (quick) "快速导出" else "标题「${title.trim()}」类型「$kind」")
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val name = LogExportCheck.exportBaseName(title, kind, ts) + ".zip"
        val outDir = File(app.cacheDir, "logs").apply { mkdirs() }
        // Older zips are deleted first, so the FileProvider-shared folder holds only this export.
        outDir.listFiles()?.forEach { it.delete() }
        val zip = File(outDir, name)
        val report = buildString {
            append("CalreDor 日志导出").append(if (quick) "（快速导出）" else "").append('\n')
            append("时间：").append(ts).append('\n')
            append("版本：").append(CrashGuard.verName(app)).append('\n')
            append("设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            append("问题类型：").append(kind).append('\n')
            append("标题：").append(title.trim()).append('\n')
            append("QQ：").append(qq.trim()).append("\n\n")
            append("--- 遇到的问题 ---\n").append(problem.trim()).append("\n\n")
            append("--- 最近退出记录 ---\n").append(CrashGuard.exitSnapshot(app)).append('\n')
        }
        ZipOutputStream(FileOutputStream(zip)).use { z ->
            z.putNextEntry(ZipEntry("report.txt")); z.write(report.toByteArray()); z.closeEntry()
            // Entries are tagged by folder and sorted by file name, so they land as logs/<name>
            // and crash/<name> in a stable order. Only files starting with "crash-" are taken from
            // the crash directory.
            val files = File(app.filesDir, "logs").listFiles().orEmpty().map { "logs" to it } +
                CrashGuard.dir(app).listFiles().orEmpty().filter { it.name.startsWith("crash-") }.map { "crash" to it }
            for ((sub, f) in files.filter { it.second.isFile }.sortedBy { it.second.name }) {
                z.putNextEntry(ZipEntry("$sub/${f.name}"))
                f.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
        }
        // The cache zip is returned in every case. The Downloads location is null below API 29 or
        // when the copy fails.
        return zip to toDownloads(app, zip)
    }

    private fun toDownloads(c: Context, f: File): String? {
        if (Build.VERSION.SDK_INT < 29) return null
        return runCatching {
            val vals = android.content.ContentValues().apply {
                put(android.provider.MediaStore.Downloads.DISPLAY_NAME, f.name)
                put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/zip")
                put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/CalreDor")
            }
            val uri = c.contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, vals)
                ?: error("insert")
            c.contentResolver.openOutputStream(uri)!!.use { o -> f.inputStream().use { it.copyTo(o) } }
            "下载/CalreDor/${f.name}"
        }.getOrNull()
    }
}
