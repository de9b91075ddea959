/*
 * Packs SharedPreferences and the files under known root directories into a zip through
 * BackupCodec, and restores such a zip in two steps. inspect unpacks into a staging directory in
 * the cache and reads the manifest; then apply writes prefs and files back and clears staging, or
 * discard just drops it. rootDir and listRoot give backup and apply the same root-to-directory
 * mapping and relative paths, while keepPrefKey and keepFile decide what apply replaces. restart
 * kills this package's processes and relaunches the main activity.
 */
package com.ixvirel.calredor.backup

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.ixvirel.calredor.L
import com.ixvirel.calredor.SoundBoard
import com.ixvirel.calredor.TtsLibrary
import com.ixvirel.calredor.tr
import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 备份包编排：纯编码走 [BackupCodec]，这里只对接 SharedPreferences / 文件系统 / Activity。
 */
object BackupManager {

    /** 默认文件名 `CalreDor-备份-yyyyMMdd-HHmm.zip`（本地时间）。 */
    fun defaultName(now: Long = System.currentTimeMillis()): String =
        tr("CalreDor-备份") + "-" +
            SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(now)) + ".zip"

    /** 根目录标识 → 实际目录，未知标识为 null。 */
    fun rootDir(ctx: Context, root: String): File? = when (root) {
        "tts_library" -> TtsLibrary.dir(ctx)
        "sounds" -> SoundBoard.dir(ctx)
        "voiceprint" -> File(ctx.filesDir, "voiceprint")
        else -> null
    }

    /** 列出根目录下全部文件，返回 (相对路径, 文件)。 */
    private fun listRoot(dir: File): List<Pair<String, File>> {
        // A missing root or a plain file yields an empty list, so backup records no files for that
        // root and apply deletes nothing there.
        if (!dir.isDirectory) return emptyList()
        // Both the base and each file are canonicalized so the prefix comparison below works on
        // resolved paths.
        val base = dir.canonicalFile
        return base.walkTopDown()
            .filter { it.isFile }
            .mapNotNull { f ->
                val cp = f.canonicalFile.path
                // Strips the base plus separator: base /x/sounds and file /x/sounds/a/b.wav give
                // "a/b.wav". A file whose canonical path lies outside the base, such as one
                // reached through a symlink, keeps its full path, so rel equals cp and the file is
                // dropped.
                val rel = cp.removePrefix(base.path + File.separator)
                // Separators become '/' so stored relative names do not depend on the platform
                // separator.
                if (rel == cp) null else rel.replace(File.separatorChar, '/') to f
            }
            .toList()
    }

    /** 导出结果：清单 + 包字节数。 */
    class Done(val manifest: BackupCodec.Manifest, val bytes: Long)

    /** 把当前设备的可备份配置打进 [uri] 指向的 zip。 */
    fun backup(ctx: Context, uri: Uri): Done {
        /**
         * The same t0 feeds the millisecond timestamp, the formatted exportedAt and the duration
         * in the log, so the first two always agree.
         */
        val t0 = System.currentTimeMillis()
        /**
         * LinkedHashMap keeps the order of PREF_FILES in what is handed to pack.
         */
        val prefs = LinkedHashMap<String, Map<String, Any?>>()
        BackupCodec.PREF_FILES.forEach { name ->
            prefs[name] = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).all
        }
        val files = mutableListOf<BackupCodec.FileItem>()
        /**
         * A root whose identifier rootDir does not know is skipped without error.
         */
        BackupCodec.ROOTS.forEach { root ->
            rootDir(ctx, root)?.let { d ->
                listRoot(d).forEach { (rel, f) -> files.add(BackupCodec.FileItem(root, rel, f)) }
            }
        }
        // exportedAt：ISO-8601 带时区偏移，Locale.US 格式化。
        val exportedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            .format(Date(t0))
        // 先试截断写模式，失败或不支持再退回默认模式。
        val out = runCatching { ctx.contentResolver.openOutputStream(uri, "wt") }.getOrNull()
            ?: ctx.contentResolver.openOutputStream(uri)
            ?: throw IOException("openOutputStream null")
        /**
         * Wrapping before pack makes the count equal to exactly what pack writes; use closes the
         * wrapper, and that also closes the underlying stream.
         */
        val counting = CountingOut(out)
        val m = counting.use {
            // The version code passed here is the same 194 that fromNewer compares against.
            BackupCodec.pack(
                out = it,
                appVersionName = "2.1.4-alpha.2",
                appVersionCode = 194L,
                exportedAtMillis = t0,
                exportedAt = exportedAt,
                prefs = prefs,
                files = files,
            )
        }
        /**
         * The key total sums the manifest's per-prefs-file counts and the file total sums the
         * per-root counts, both taken from the manifest pack returned.
         */
        L.i(
            "备份与恢复：备份完成 配置键=${m.prefs.values.sum()} 文件=${m.roots.values.sumOf { it.files }}" +
                " 包大小=${counting.n}B 耗时=${System.currentTimeMillis() - t0}ms",
        )
        return Done(m, counting.n)
    }

    /** 包大小计数包装。 */
    private class CountingOut(private val o: OutputStream) : FilterOutputStream(o) {
        /**
         * Running byte total; it is read only after use has closed the stream.
         */
        var n = 0L
        override fun write(b: Int) { o.write(b); n++ }
        /**
         * Forwarding the whole block to o keeps one call per block, whereas the inherited
         * FilterOutputStream version loops through write(Int) byte by byte. The single-array
         * write(b) inherits and lands here, so it is counted too.
         */
        override fun write(b: ByteArray, off: Int, len: Int) { o.write(b, off, len); n += len }
    }

    /**
     * One fixed location shared by inspect, apply and discard, so a new inspect replaces whatever
     * an earlier one left.
     */
    private fun stagingDir(ctx: Context) = File(ctx.cacheDir, "backup-restore")

    /** 解包到 staging 并读出清单；出错自清 staging。 */
    fun inspect(ctx: Context, uri: Uri): BackupCodec.Unpacked {
        val staging = stagingDir(ctx)
        // Clearing first keeps files from an earlier unfinished restore out of the newly unpacked
        // set.
        staging.deleteRecursively()
        staging.mkdirs()
        try {
            val unpacked = ctx.contentResolver.openInputStream(uri)
                ?.use { BackupCodec.unpack(it, staging) }
                ?: throw IOException("openInputStream null")
            L.i(
                "备份与恢复：读取备份 格式v${unpacked.manifest.formatVersion}" +
                    " 来自 ${unpacked.manifest.appVersionName}(${unpacked.manifest.appVersionCode})" +
                    " 配置键=${unpacked.prefs.values.sumOf { it.size }}" +
                    " 文件=${unpacked.files.values.sumOf { it.size }}" +
                    " 忽略条目=${unpacked.ignored}",
            )
            // On success staging stays in place because apply reads from u.staging; the caller
            // must follow with apply or discard.
            return unpacked
        } catch (t: Throwable) {
            // 打开、解包或之后出错都清掉 staging 再往外抛，不留垃圾。
            staging.deleteRecursively()
            throw t
        }
    }

    /** 清掉 staging。 */
    fun discard(ctx: Context) { stagingDir(ctx).deleteRecursively() }

    /** 备份是否来自更新的 App 版本或格式版本。 */
    fun fromNewer(m: BackupCodec.Manifest): Boolean =
        m.appVersionCode > 194L ||
            m.formatVersion > 1

    /**
     * 把 staging 应用回当前设备：按同一份白名单归位——配置里 keepPrefKey 为真的键先清空，
     * 再写入包里有的键（类型变了的跳过）；根目录里 keepFile 为真的文件先删，再写入包里的
     * 文件；结束后 [discard] staging。失败抛出。
     */
    fun apply(ctx: Context, u: BackupCodec.Unpacked) {
        val t0 = System.currentTimeMillis()
        var applied = 0
        var skipped = 0
        // 配置：先清空再写入（单次 commit）。
        u.prefs.forEach { (name, entries) ->
            val sp = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
            // This snapshot, taken before any edit, drives both the removals and the type check
            // below.
            val existing = sp.all
            val e = sp.edit()
            // keepPrefKey 为真的键全删（包里没有的即落回代码默认），其余原样不动。
            existing.keys.forEach { k ->
                if (BackupCodec.keepPrefKey(name, k)) e.remove(k)
            }
            // Within one editor a later put for a key overrides its earlier remove, so a key
            // present in the package ends with the package value.
            entries.forEach { (k, v) ->
                // 类型以当前设备的存储类型为准：不同才跳过本键，不拖垮整次恢复。
                val cur = existing[k]
                // A key absent on the device is always written. Example: the device holds an Int
                // and the package a Long, so the key is counted as skipped; if keepPrefKey removed
                // it above, it ends up absent.
                if (cur != null && !sameType(cur, v)) {
                    skipped++
                    return@forEach
                }
                // Sets keep only their String elements; any other value type counts as skipped.
                when (v) {
                    is String -> e.putString(k, v)
                    is Int -> e.putInt(k, v)
                    is Long -> e.putLong(k, v)
                    is Float -> e.putFloat(k, v)
                    is Boolean -> e.putBoolean(k, v)
                    is Set<*> -> e.putStringSet(k, v.filterIsInstance<String>().toSet())
                    else -> { skipped++; return@forEach }
                }
                applied++
            }
            // Each prefs file commits on its own, so if a later file or the file step fails, files
            // committed earlier stay changed.
            if (!e.commit()) throw IOException("prefs commit failed: $name")
        }
        // 文件：keepFile 为真的现有文件先删，再写入包里的。
        val restoredFiles = (u.manifest.roots.keys + u.files.keys)
            .filter { it in BackupCodec.ROOTS }
            .distinct()
            .sumOf { root ->
                val dir = rootDir(ctx, root) ?: return@sumOf 0
                // Runs for each root in the deduplicated union of manifest roots and unpacked file
                // roots that are in ROOTS; a root named only by the manifest still loses its
                // keepFile files and adds 0.
                dir.mkdirs()
                // The trailing separator stops a sibling directory whose name merely starts with
                // this one from passing the check below.
                val base = dir.canonicalPath + File.separator
                // Only files that keepFile accepts are deleted; others stay and are overwritten
                // only if the package has the same relative path.
                listRoot(dir).forEach { (rel, f) ->
                    if (BackupCodec.keepFile(root, rel)) f.delete()
                }
                val src = File(u.staging, root)
                u.files[root].orEmpty().sumOf { rel ->
                    val input = File(src, rel)
                    val out = File(dir, rel)
                    // 写入前校验落点在 dir 下。
                    if (!out.canonicalPath.startsWith(base)) return@sumOf 0
                    out.parentFile?.mkdirs()
                    input.copyTo(out, overwrite = true)
                    // Each copied file adds 1, so each root's sum is the number of files written.
                    1
                }.also {
                    // 最后清一遍空目录（清理时留下的）。
                    dir.walkBottomUp().filter { d -> d != dir && d.isDirectory && d.list()?.isEmpty() == true }
                        .forEach { it.delete() }
                }
            }
        // Staging is removed only after every step has succeeded; if apply throws, it remains
        // until discard or the next inspect.
        discard(ctx)
        L.i(
            "备份与恢复：恢复完成 配置键=$applied 跳过=$skipped 文件=$restoredFiles" +
                " 耗时=${System.currentTimeMillis() - t0}ms",
        )
    }

    /** 两个 prefs 值是否同一存储类型（SharedPreferences 按类型存取） */
    private fun sameType(cur: Any, v: Any?): Boolean = when (cur) {
        is String -> v is String; is Int -> v is Int; is Long -> v is Long
        is Float -> v is Float; is Boolean -> v is Boolean; is Set<*> -> v is Set<*>
        else -> false
    }

    /** 重启整个 App：杀本包其他进程 → 重开主界面 → 结束当前进程。 */
    fun restart(ctx: Context) {
        L.i("备份与恢复：重启 App")
        // 先杀本包其他进程，再重开主界面（用 applicationContext）。
        val app = ctx.applicationContext
        // runCatching keeps a failure to list or kill processes from stopping the relaunch; only
        // processes with another pid and the same uid are killed.
        runCatching {
            app.getSystemService(ActivityManager::class.java)?.runningAppProcesses
                ?.filter { it.pid != Process.myPid() && it.uid == Process.myUid() }
                ?.forEach { Process.killProcess(it.pid) }
        }
        runCatching {
            val i = app.packageManager.getLaunchIntentForPackage(app.packageName)
            // makeRestartActivityTask builds an intent that clears the existing task and starts
            // the launch activity at its root; without a launch intent nothing is started.
            i?.component?.let { app.startActivity(Intent.makeRestartActivityTask(it)) }
        }.onFailure { e ->
            L.w("备份与恢复：重开主界面失败：${e.message}")
        }
        // 延迟 300ms 后结束本进程。
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 300 ms later on the main thread; exit(0) follows killProcess in case the
            // process is still alive.
            Process.killProcess(Process.myPid())
            Runtime.getRuntime().exit(0)
        }, 300)
    }
}
