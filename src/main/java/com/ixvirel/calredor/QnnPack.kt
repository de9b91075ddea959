/*
 * Downloads, verifies and installs the QNN native libraries for this device's chip, and lets a
 * shell-side process copy them. socKey and archOf turn a SoC model into an arch code, and
 * files(arch) names the five libraries. download ranks mirrors with a 1 KB probe and reads the
 * AAR's zip central directory through HTTP Range requests. It fetches each entry into a .part
 * file, inflates it and checks it against the pinned SHA256 table. The sentinel MARK is deleted
 * first and written only after every file verifies; the shared volatile cancel flag is reset by
 * download and polled by fetchTo.
 */
package com.ixvirel.calredor

import android.content.Context
import android.os.Build
import com.ixvirel.calredor.repo.DownloadNetHint
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.Inflater

/**
 * QNN 运行库（libQnn*.so）：按需从 Maven 镜像下到 App 专属外部目录。
 *
 * 下载直接用 HTTP Range 拉 Maven 上的 qnn-runtime AAR 里本芯片要的 .so（共用库 + 目标芯片侧库），
 * 不下载整包。每个文件下完比对下面钉死的 SHA256。
 */
object QnnPack {

    /**
     * VERSION appears in the AAR path, the directory name and the sentinel text, so changing it
     * moves installs to a new directory and the SHA256 table has to change with it.
     */
    const val VERSION = "2.42.0"

    const val LICENSE_URL = "https://softwarecenter.qualcomm.com/api/download/software/licenses/ai_model_hub/v1/LICENSE.pdf"

    /** shell 侧放库的根目录。 */
    const val SHELL_ROOT = "/data/local/tmp/calredor-models"

    /** 装好后的哨兵文件名。 */
    private const val MARK = "ok.txt"

    /**
     * Relative AAR path appended to each mirror root by download and rankMirrors, so every mirror
     * must use the same repository layout.
     */
    private const val PATH = "com/qualcomm/qti/qnn-runtime/$VERSION/qnn-runtime-$VERSION.aar"

    /** 下载源（国内镜像在前，Maven Central 在后；实际按测速排序）。 */
    val MIRRORS = listOf(
        "https://maven.aliyun.com/repository/central",                 // 阿里云（国内）
        "https://repo.huaweicloud.com/repository/maven",               // 华为云（国内）
        "https://mirrors.cloud.tencent.com/nexus/repository/maven-public", // 腾讯云（国内）
        "https://repo1.maven.org/maven2",                              // Maven Central
    )

    /** 各 .so 的 SHA256 钉死值（2.42.0）：下完每个 .so 验一次。 */
    private val SHA256 = mapOf(
        "libQnnHtp.so" to "429b74453f3dc95c6b94ca20894b4e5f08fbf8604bf339e37ef30fc17819e542",
        "libQnnHtpPrepare.so" to "6db1ae82a43610030e3be326f36cf5f5323ed0f2adf4bb9222e5445e98b86e03",
        "libQnnSystem.so" to "dcdef54ab054072c5713974feada8af8c56558da184b7d9228e2e116aa3c7016",
        "libQnnHtpV68Skel.so" to "160a5a95d3553a6a3e0f12927cf2db4b17e286318c90153c239209c5fe44a4f6",
        "libQnnHtpV68Stub.so" to "e1bb5a7c27be7900996172130320ea03ec0263b2ef3fbf323a95e884fb385f67",
        "libQnnHtpV69Skel.so" to "f9e6fc5a8bcb4dce64e30d63782591bfdc101e469d5e84696515b6e143bfc921",
        "libQnnHtpV69Stub.so" to "8d57cc81e9be654cd71d25d02fab457ad2c8182145c37cb499015cd6e1b96df7",
        "libQnnHtpV73Skel.so" to "5799de9978ccaefd6e560b0aab94cae3e6a93450694df8b21f4ec711e99755cc",
        "libQnnHtpV73Stub.so" to "e91d29f2d6d8077652ba2902c5670dc9045d3caee413662e2d41529dfa93317b",
        "libQnnHtpV75Skel.so" to "443c090f7324b1199c172d0800d080c8c92d9541109a380b8cd34b1941db4e50",
        "libQnnHtpV75Stub.so" to "bec31085d942b9f56bb417ccb81e11b61403fcc452f7011694cf9df1ba1ea5f8",
        "libQnnHtpV79Skel.so" to "b378e9dc83ab255058ff962b4ed334eaa791869c031e9db1c6ec2c780029ddd0",
        "libQnnHtpV79Stub.so" to "9954e242900de0b40cc7a13c1d28696a3e867aa7584a00afaff8191a12f002eb",
        "libQnnHtpV81Skel.so" to "62b289888051553ae9d8d9eb3e37c3db0dc020dffe13e447176d72ec24d134e7",
        "libQnnHtpV81Stub.so" to "2428bc53fe0c1108ab2a0aef784c294755d69caaccbf4f15a7ecedd585a3f62e",
    )

    /** 各 .so 的 zip 压缩大小（字节），估下载总量用。Sys/Prepare 固定，侧库按芯片。 */
    private val ZSIZE = mapOf(
        "libQnnHtp.so" to 982_010L,
        "libQnnHtpPrepare.so" to 33_969_994L,
        "libQnnSystem.so" to 967_800L,
        "V68" to 3_249_948L,
        "V69" to 3_658_221L,
        "V73" to 3_908_111L,
        "V75" to 3_927_670L,
        "V79" to 4_011_634L,
        "V81" to 4_337_360L,
    )

    /** 本机 SoC 型号（如 SM7675；API 31+，否则 null）。 */
    fun deviceSoc(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else null

    /** SoC 型号归一成查表键（大写、去掉 '-' 后的后缀）。大小写不敏感。 */
    internal fun socKey(soc: String?): String? {
        if (soc == null) return null
        // Example: " sm8650p-ab " is trimmed and upper-cased to "SM8650P-AB", cut before the first
        // '-' to "SM8650P", then loses the trailing P to become "SM8650".
        val s = soc.trim().uppercase().substringBefore('-').trim()
        // 去掉末尾的 P（如 SM8650P）再查
        val key = s.removeSuffix("P")
        // An input such as "-AB" leaves an empty key, which becomes null rather than an empty
        // lookup key.
        return key.ifEmpty { null }
    }

    /**
     * 原生 SoC 型号（如 "SM7675"）→ QNN 侧库芯片代号（如 "V73"）。
     * 查不到 → null。
     */
    fun archOf(soc: String?): String? {
        // Unlisted models, null and empty keys all give null, which shellDir treats as no NPU
        // library to mount.
        val key = socKey(soc) ?: return null
        return when (key) {
            "SM8350" -> "V68"
            "SM8450", "SM8475" -> "V69"
            "SM7550", "SM7635", "SM7675", "SM8550" -> "V73"
            "SM8635", "SM8650" -> "V75"
            "SM8735", "SM8750" -> "V79"
            "SM8845", "SM8850" -> "V81"
            else -> null
        }
    }

    /** 本机芯片侧库代号（如 "V73"）。 */
    fun deviceArch(): String? = archOf(deviceSoc())

    /** 本芯片是否在真机上验证过完整 NPU 推理。 */
    fun verified(arch: String): Boolean = arch == "V75"

    /** 该芯片要下 / 校验的 5 个文件。 */
    fun files(arch: String): List<String> = listOf(
        "libQnnSystem.so", "libQnnHtp${arch}Stub.so", "libQnnHtpV${arch.removePrefix("V")}Skel.so",
        "libQnnHtp.so", "libQnnHtpPrepare.so",
    )

    /** 该芯片的下载总大小（zip 压缩大小）。 */
    fun downloadBytes(arch: String): Long =
        ZSIZE["libQnnHtp.so"]!! + ZSIZE["libQnnHtpPrepare.so"]!! +
            ZSIZE["libQnnSystem.so"]!! + (ZSIZE[arch] ?: 0L)

    /** 目录名（按芯片分开，换芯片不混）。 */
    fun dirName(arch: String): String = "qnn-$VERSION-$arch"

    /** App 专属外部目录/qnn-<版本>-<芯片>（拿不到外部目录时用 <filesDir>/ext）。 */
    fun appDir(ctx: Context, arch: String): File =
        File(ctx.getExternalFilesDir(null) ?: File(ctx.filesDir, "ext"), dirName(arch))

    /** 内部备用目录：<filesDir>/qnn-<版本>-<芯片>（外部目录不可用时兜底）。 */
    fun fallbackDir(filesDir: File, arch: String): File = File(filesDir, dirName(arch))

    /** 外部主目录 + 可选（系统模式）内部备用目录，按优先级。 */
    fun appDirs(ctx: Context, arch: String, allowInternal: Boolean): List<File> =
        listOf(appDir(ctx, arch)) + if (allowInternal) listOf(fallbackDir(ctx.filesDir, arch)) else emptyList()

    /** 已装好的目录（外部优先、内部兜底）；没装返回 null。 */
    fun installedDir(dirs: List<File>, arch: String): File? = dirs.firstOrNull { installed(it, arch) }

    /** 文件齐 + 哨兵在（只看文件非空，不验 SHA256）。 */
    fun installed(dir: File, arch: String): Boolean {
        // download deletes the sentinel before fetching and writes it last, so an interrupted
        // download fails this check.
        if (!File(dir, MARK).isFile) return false
        // Only presence and non-zero length are checked, so a damaged file with the right name
        // still passes; verifyFiles does the hashing.
        return files(arch).all { File(dir, it).let { f -> f.isFile && f.length() > 0 } }
    }

    /**
     * 主动验 QNN 文件是否可用：逐个算 SHA256 比对 [hashes]（默认钉死值）。
     * 有缺失/不符返回说明字符串，全对返回 null。
     */
    fun verifyFiles(dir: File, names: List<String>, hashes: Map<String, String> = SHA256): String? {
        // Returns at the first problem, so later files in names are not examined.
        if (!dir.isDirectory) return "目录不存在：${dir.path}"
        for (f in names) {
            val fh = File(dir, f)
            if (!fh.isFile) return "缺少 $f"
            // Any read failure becomes a message instead of propagating.
            val h = try { sha256(fh) } catch (e: Throwable) { return "读取 $f 失败：$e" }
            // A name missing from hashes compares against null and is always reported as a
            // mismatch.
            if (h != hashes[f]) return "$f 校验不符（$h）"
        }
        return null
    }

    /** 目录诊断串（存在/父存在/外部存储状态），记日志用。 */
    fun dirState(dir: File, storageState: String): String {
        // With no parent directory, p is null and the text shows "null" for the parent flag.
        val p = dir.parentFile
        return "目录 ${dir.path} 存在=${dir.isDirectory} 上级存在=${p?.isDirectory} 外部存储=$storageState"
    }

    /** 建目录，建不出返回原因，成功返回 null（实现在 Dirs）。 */
    fun mkdirsWhy(dir: File): String? = Dirs.mkdirsWhy(dir)

    /** 建不出就重建一次外部目录再试，仍建不出 → DirUnavailable(gone=false)。 */
    fun ensureDir(dir: File, recreate: () -> Unit, log: (String) -> Unit = {}) {
        // mkdirsWhy returns null on success, so the elvis returns at once when the directory
        // exists or was just created.
        val why = mkdirsWhy(dir) ?: return
        log("QNN 下载：建不出目录（$why），请系统重建外部目录后重试")
        // Errors from recreate are only logged; the second mkdirsWhy alone decides the outcome.
        runCatching { recreate() }.exceptionOrNull()?.let { log("QNN 下载：重建外部目录出错 $it") }
        val again = mkdirsWhy(dir)
        if (again != null) {
            log("QNN 下载：重建后仍建不出目录（$again）")
            // gone=false marks a creation failure, unlike the deleted-during-download case that
            // download raises with gone=true.
            throw DirUnavailable(dir, false, again)
        }
        log("QNN 下载：目录已重建 ${dir.path}")
    }

    /**
     * 挑落脚点：外部主目录可用就用它；不可用且有备用（系统权限模式）就用内部备用目录；
     * 都不可用才抛错。[log] 记用了哪个/为什么。
     */
    fun pickDir(primary: File, fallback: File?, recreate: () -> Unit, log: (String) -> Unit = {}): File {
        return try {
            // ensureDir either returns with primary usable or throws DirUnavailable; other
            // exceptions pass straight through.
            ensureDir(primary, recreate, log); primary
        } catch (e: DirUnavailable) {
            // Without a fallback (restricted mode), the primary's failure is rethrown unchanged.
            if (fallback == null) throw e
            log("QNN 下载：外部目录不可用（${e.why}），改用 App 内部备用目录 ${fallback.path}（仅系统权限模式可用）")
            val why = mkdirsWhy(fallback)
            // If the fallback also fails, the primary's DirUnavailable is rethrown, so callers see
            // the external directory's reason and the fallback's reason appears only in the log.
            if (why != null) { log("QNN 下载：备用目录也建不出（$why）"); throw e }
            fallback
        }
    }

    /**
     * 从测速最快的镜像按 Range 下载本芯片所需 .so 到 [primary]；[fallback] 是 App 内部备用目录
     * （系统权限模式用），限制模式传 null。[mirrors] 是参与测速的镜像（默认 [MIRRORS]）。已下好且校验对的文件跳过。
     * 目录建不出/下载中被删 → DirUnavailable。[storageState] 供日志诊断。
     */
    fun download(
        primary: File,
        arch: String,
        fallback: File? = null,
        recreate: () -> Unit = {},
        storageState: () -> String = { "?" },
        mirrors: List<String> = MIRRORS,
        onProgress: (Progress) -> Unit,
    ): File {
        // Clears any cancel request left from an earlier run, so setting cancel before this call
        // has no effect on this download.
        cancel = false
        DownloadNetHint.begin()
        // storageState is always wrapped in runCatching so a failing diagnostic callback cannot
        // abort the download.
        L.i("QNN 下载：开始，" + dirState(primary, runCatching { storageState() }.getOrDefault("?")))
        // 主目录可用就用，不可用且有备用就用内部备用。
        val dir = pickDir(primary, fallback, recreate) {
            L.w(it + "；" + dirState(primary, runCatching { storageState() }.getOrDefault("?")))
        }
        // Local logger that appends the chosen directory's state; it is passed to ensureDir for
        // every file.
        fun log(m: String) {
            L.w(m + "；" + dirState(dir, runCatching { storageState() }.getOrDefault("?")))
        }
        // 落在备用目录时别再用 recreate（外部目录的重建没用）；用空操作，靠 ensureDir 真建。
        val fallbacked = dir != primary
        val recreateDir = if (fallbacked) ({ /* 外部主目录不可用，不重建；走内部备用 */ }) else recreate
        File(dir, MARK).delete() // 先摘哨兵，下完再写
        // Only mirrors whose probe succeeded appear, fastest first; an empty list means none
        // answered a Range request.
        val ranked = rankMirrors(mirrors)
        L.i("QNN 下载：镜像顺序 " + ranked.joinToString { "${host(it.first)} ${it.second}ms" })
        if (ranked.isEmpty()) throw IllegalStateException("所有镜像都连不上")

        var lastErr: Throwable? = null
        for ((mirror, _) in ranked) {
            try {
                // Each mirror serves the same AAR path; a .part left by a failed mirror is resumed
                // by the next, and the hash check catches any difference in content.
                val url = "$mirror/$PATH"
                val entries = centralDir(url)
                val need = files(arch)
                var total = 0L
                // total sums compressed sizes from the central directory, not ZSIZE, so progress
                // matches bytes actually fetched; a missing entry abandons this mirror.
                for (f in need) total += entries[f]?.csize
                    ?: throw IllegalStateException("官方包里没有 $f")

                var done = 0L
                for (f in need) {
                    val e = entries.getValue(f)
                    val out = File(dir, f)
                    // A file already present with the right size and hash is skipped but still
                    // added to done, so progress starts above zero on a resumed install.
                    if (out.isFile && out.length() == e.usize && sha256(out) == SHA256[f]) {
                        done += e.csize; onProgress(Progress(done, total, host(mirror), f)); continue
                    }
                    // Rechecked before each file because the directory can disappear mid-download;
                    // in fallback mode the recreate callback does nothing.
                    ensureDir(dir, recreateDir, ::log) // 下载中被删 → 抛 DirUnavailable
                    val part = File(dir, "$f.part")
                    // The payload offset comes from the local header, whose extra field length can
                    // differ from the central directory's.
                    val ds = dataStart(url, e)
                    fetchTo(url, ds, e.csize, part) { got -> onProgress(Progress(done + got, total, host(mirror), f)) }
                    // A failed inflate deletes the .part, so the next attempt refetches from zero
                    // instead of resuming bad data.
                    try { inflateTo(part, e, out) } catch (t: Throwable) { part.delete(); throw t }
                    val h = sha256(out)
                    // A mismatch deletes both files and throws; the catch below records it and
                    // moves on to the next mirror.
                    if (h != SHA256[f]) {
                        out.delete()
                        part.delete()
                        throw SecurityException("$f 校验不符（$h）")
                    }
                    part.delete()
                    // World-readable so a process under another uid, such as the copy in shellDir,
                    // can read it.
                    out.setReadable(true, false)
                    done += e.csize
                    L.i("QNN 下载：$f 完成（${e.usize shr 10} KB，来源 ${host(mirror)}）")
                }
                // Final rehash of all five files: a vanished directory becomes
                // DirUnavailable(gone=true), any other failure tries the next mirror.
                verifyFiles(dir, need)?.let {
                    if (!dir.isDirectory) throw DirUnavailable(dir, true, it)
                    throw IllegalStateException("下载完成后校验失败：$it")
                }
                // The sentinel lists version, arch and each file with its pinned hash, though
                // installed() only checks that it exists.
                File(dir, MARK).writeText("qnn-runtime $VERSION $arch\n" +
                    need.joinToString("\n") { "$it ${SHA256[it]}" })
                if (fallbacked) L.w("QNN 下载：已装到内部备用目录 ${dir.path}（外部目录不可用；仅系统权限模式能用）")
                return dir
            } catch (t: Throwable) {
                lastErr = t
            }
            // Cancellation is checked first, so a cancel during a failure always surfaces as
            // InterruptedException rather than another mirror attempt.
            if (cancel) throw InterruptedException("已取消")
            // 目录不可用 → 换镜像也没用，直接抛。
            if (lastErr is DirUnavailable) { log("QNN 下载：$lastErr"); throw lastErr }
            // A directory gone mid-download is reported as deleted even when the recorded error
            // was a network one.
            if (!dir.isDirectory) { log("QNN 下载：目录被删除（$lastErr）"); throw DirUnavailable(dir, true) }
            L.w("QNN 下载：${host(mirror)} 失败，换下一个镜像：$lastErr")
        }
        // Reached only after every ranked mirror failed with a mirror-specific error; the last
        // such error is thrown.
        throw lastErr ?: IllegalStateException("下载失败")
    }

    /**
     * Returns false if anything inside could not be removed.
     */
    fun delete(dir: File): Boolean = dir.deleteRecursively()

    /** 删一组目录。已不存在的目录算已删，不误报失败。 */
    fun deleteAll(dirs: List<File>): Boolean =
        dirs.map { !it.exists() || it.deleteRecursively() }.all { it }

    /** URL 只取域名；解析失败原样返回。 */
    private fun host(u: String): String = runCatching { URL(u).host }.getOrDefault(u)

    // ---- 镜像测速 ----

    private fun rankMirrors(mirrors: List<String>): List<Pair<String, Long>> {
        // Concurrent map because each probe thread writes its own result.
        val results = ConcurrentHashMap<String, Long>()
        val threads = mirrors.map { m ->
            Thread {
                try {
                    val t0 = System.nanoTime()
                    // Times a 1024-byte Range read including connection setup, so it measures
                    // latency, not throughput.
                    val probe = range("$m/$PATH", 0, 1024) // 1 KB 测延迟
                    // A shorter body drops the mirror; an elapsed 84,000,000 ns is stored as 84
                    // ms.
                    if (probe.size == 1024) results[m] = (System.nanoTime() - t0) / 1_000_000
                } catch (t: Throwable) {
                    L.w("QNN 镜像 ${host(m)} 不可用：$t")
                }
            }.apply { start() }
        }
        // Each join waits up to 12 seconds; ranking uses whatever results exist when this loop
        // ends.
        for (t in threads) t.join(12_000)
        // Ascending by milliseconds, so download tries the fastest mirror first.
        return results.entries.sortedBy { it.value }.map { it.key to it.value }
    }

    // ---- HTTP Range / zip ----

    private fun open(url: String, from: Long, to: Long): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // 10 s to connect and 20 s between reads; a stalled read throws and fetchTo retries
            // it.
            connectTimeout = 10_000; readTimeout = 20_000
            // The Range end is inclusive, so callers pass from + len - 1.
            setRequestProperty("Range", "bytes=$from-$to")
            setRequestProperty("User-Agent", "CalreDor")
        }

    private fun range(url: String, from: Long, len: Int): ByteArray {
        val c = open(url, from, from + len - 1)
        try {
            // Only 206 Partial Content is accepted; a 200 reply would stream the whole AAR, so it
            // is rejected.
            if (c.responseCode != 206) throw IllegalStateException("不支持分段下载（HTTP ${c.responseCode}）")
            // Returns whatever body arrives, which can be shorter than len; rankMirrors checks the
            // length.
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    private fun totalSize(url: String): Long {
        // Asking for byte 0 alone makes the server state the full size in Content-Range.
        val c = open(url, 0, 0)
        try {
            if (c.responseCode != 206) throw IllegalStateException("HTTP ${c.responseCode}")
            // Content-Range: bytes 0-0/123456789
            val total = c.getHeaderField("Content-Range")?.substringAfter('/')?.trim()?.toLongOrNull()
            // A Content-Range with no numeric total after '/' fails here.
            return total ?: throw IllegalStateException("没有 Content-Range")
        } finally { c.disconnect() }
    }

    /**
     * One zip entry from the central directory: method (0 stored, 8 deflate), compressed and
     * uncompressed sizes, and the offset of its local header.
     */
    private class Entry(val name: String, val method: Int, val csize: Long, val usize: Long, val lho: Long)

    /**
     * Zip fields are little-endian; u32 returns Long so values at or above 2^31 stay positive.
     */
    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() or (u16(b, o + 2).toLong() shl 16)

    /** Range 读 zip 尾部拿中央目录，回 jni/arm64-v8a/ 下各 .so 的定位。 */
    private fun centralDir(url: String): Map<String, Entry> {
        /**
         * The end record is 22 bytes plus a comment of up to 65535, so the last 22+65535 bytes, or
         * the whole file if smaller, must contain it.
         */
        val total = totalSize(url)
        val tailLen = minOf(total, 22 + 65535L).toInt()
        val tail = range(url, total - tailLen, tailLen)
        var eocd = -1
        /**
         * Scans backward from the last position where a 22-byte record fits, so the final
         * end-record signature wins.
         */
        for (i in tailLen - 22 downTo 0) if (u32(tail, i) == 0x06054b50L) { eocd = i; break }
        if (eocd < 0) throw IllegalStateException("不是 zip")
        /**
         * In the end record, offset 12 holds the central directory size and offset 16 its start,
         * fetched next in one Range request.
         */
        val cdSize = u32(tail, eocd + 12).toInt()
        val cd = range(url, u32(tail, eocd + 16), cdSize)
        val out = HashMap<String, Entry>()
        var q = 0
        /**
         * Stops at the first non-central-header signature or when fewer than 46 bytes remain.
         */
        while (q + 46 <= cd.size && u32(cd, q) == 0x02014b50L) {
            val method = u16(cd, q + 10)
            val csize = u32(cd, q + 20)
            val usize = u32(cd, q + 24)
            val nlen = u16(cd, q + 28); val xlen = u16(cd, q + 30); val clen = u16(cd, q + 32)
            val lho = u32(cd, q + 42)
            val name = String(cd, q + 46, nlen, Charsets.UTF_8)
            // Keyed by base name, so a later entry with the same base name replaces an earlier
            // one; other ABIs and resources are skipped.
            if (name.startsWith("jni/arm64-v8a/")) { // 只收 ARM64 原生库
                val base = name.substringAfterLast('/')
                out[base] = Entry(base, method, csize, usize, lho)
            }
            // Each record is 46 fixed bytes plus its name, extra and comment lengths.
            q += 46 + nlen + xlen + clen
        }
        return out
    }

    /** 读本地文件头，算出 payload 起始偏移。 */
    private fun dataStart(url: String, e: Entry): Long {
        val h = range(url, e.lho, 30)
        if (u32(h, 0) != 0x04034b50L) throw IllegalStateException("本地文件头不对")
        // Local header is 30 bytes with name length at 26 and extra length at 28; lho 1000, name
        // 27, extra 0 puts data at 1057.
        return e.lho + 30 + u16(h, 26) + u16(h, 28)
    }

    /**
     * 4 MiB (4,194,304 bytes) per Range request.
     */
    private const val CHUNK = 4L shl 20

    /**
     * Volatile so a cancel set from another thread is seen by the download loops.
     */
    @Volatile var cancel = false

    /** 下载 csize 字节到 .part，按 CHUNK 分段 + 每段重试（断点续传：重试/重下时跳过 .part 已有字节，不从 0 再来）。 */
    private fun fetchTo(url: String, start: Long, len: Long, part: File, prog: (Long) -> Unit) {
        RandomAccessFile(part, "rw").use { raf ->
            if (raf.length() > len) raf.setLength(0)
            // Resume point: existing bytes are kept and writing continues after them.
            var done = raf.length()
            raf.seek(done)
            val buf = ByteArray(65536)
            while (done < len) {
                if (cancel) throw InterruptedException("已取消")
                // Example: len 10 MiB with 3 MiB present requests 3–7 MiB, then 7–10 MiB.
                val segEnd = minOf(len, done + CHUNK)
                var err: Throwable? = null
                var ok = false
                for (attempt in 0 until 3) {
                    try {
                        // Each attempt asks only for bytes still missing in the segment, so a
                        // partial attempt is not refetched.
                        val c = open(url, start + done, start + segEnd - 1)
                        try {
                            if (c.responseCode != 206) throw IllegalStateException("HTTP ${c.responseCode}")
                            c.inputStream.use { ins ->
                                while (done < segEnd) {
                                    if (cancel) throw InterruptedException("已取消")
                                    val n = ins.read(buf, 0, minOf(buf.size.toLong(), segEnd - done).toInt())
                                    // An early end of stream leaves done below segEnd, which
                                    // counts as a failed attempt and retries from done.
                                    if (n < 0) break
                                    raf.write(buf, 0, n); done += n
                                    prog(done)
                                    DownloadNetHint.bytes(n.toLong())
                                }
                            }
                        } finally { c.disconnect() }
                        if (done >= segEnd) { ok = true; break }
                    } catch (t: InterruptedException) {
                        throw t
                    } catch (t: Throwable) {
                        // Backoff grows 500, 1000, then 1500 ms across the three attempts.
                        err = t; DownloadNetHint.retry(t); Thread.sleep(500L * (attempt + 1))
                    }
                }
                // After three failures the last error propagates and the .part stays for a later
                // resume.
                if (!ok) throw err ?: IllegalStateException("下载中断")
            }
        }
    }

    /** 解压/直拷到目标文件。 */
    private fun inflateTo(part: File, e: Entry, out: File) {
        // Output goes to .tmp and is renamed only after the size check, so out never holds a
        // partial file.
        val tmp = File(out.path + ".tmp")
        part.inputStream().buffered().use { ins ->
            tmp.outputStream().buffered().use { os ->
                when (e.method) {
                    0 -> ins.copyTo(os)
                    8 -> {
                        // nowrap=true because zip entries hold raw deflate data without a zlib
                        // header.
                        val inf = Inflater(true)
                        val ibuf = ByteArray(65536)
                        val obuf = ByteArray(256 * 1024)
                        try {
                            while (!inf.finished()) {
                                if (inf.needsInput()) {
                                    val r = ins.read(ibuf)
                                    // A truncated .part ends the loop early; the size check below
                                    // then rejects the output.
                                    if (r < 0) break
                                    inf.setInput(ibuf, 0, r)
                                }
                                val n = inf.inflate(obuf)
                                if (n > 0) os.write(obuf, 0, n)
                            }
                        } finally { inf.end() }
                    }
                    else -> throw IllegalStateException("不支持的压缩方式 ${e.method}")
                }
            }
        }
        // The uncompressed size must equal the central directory's usize before the file replaces
        // out.
        if (tmp.length() != e.usize) { tmp.delete(); throw IllegalStateException("${e.name} 解压后大小不符") }
        out.delete()
        if (!tmp.renameTo(out)) throw IllegalStateException("写入 ${out.name} 失败")
    }

    fun sha256(f: File): String {
        // Hashes in 256 KB blocks, so large libraries are never loaded whole.
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val b = ByteArray(256 * 1024)
            while (true) { val n = ins.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        // Lowercase hex, two digits per byte, matching the pinned table; comparison is
        // case-sensitive.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ---- shell 侧：复制已下好的库 ----

    /**
     * shell 侧可读的源目录：外部存储上的绝对路径 <sdcard>/Android/data/<pkg>/files/<dirName>（多包名兜底），
     * 再加可选的内部备用目录。
     */
    fun shellSources(pkg: String?, arch: String, appFilesDir: File? = null): List<File> {
        // The fixed package name is a second candidate; distinct drops it when pkg is the same.
        val names = listOfNotNull(pkg, "com.ixvirel.calredor").distinct()
        // Absolute path under the primary user's external storage, so the shell side can find it
        // without a Context.
        val ext = names.map { File("/storage/emulated/0/Android/data/$it/files", dirName(arch)) }
        // The internal directory comes last, so external copies are preferred.
        val internal = listOfNotNull(appFilesDir).map { fallbackDir(it, arch) }
        return ext + internal
    }

    /**
     * [root]/<dirName> 已装就直接返回；否则从 [shellSources] 里已装好的目录复制过去并逐个校验 SHA256。
     * 芯片从本机 SoC 推断。本机芯片查不到 / 无可用源 / 复制失败 → null。
     */
    fun shellDir(pkg: String?, root: String = "/data/local/tmp/calredor-models", appFilesDir: File? = null): File? {
        val arch = deviceArch() ?: return null // 本机芯片查不到 → 不挂 NPU
        val app = File(root, dirName(arch))
        // An already installed target is returned without rehashing.
        if (installed(app, arch)) return app
        // The first source holding the sentinel and all five files is used.
        val src = installedDir(shellSources(pkg, arch, appFilesDir), arch) ?: return null
        return try {
            // Clearing first leaves no stale files from a failed run.
            app.deleteRecursively(); app.mkdirs()
            for (f in files(arch)) {
                val out = File(app, f)
                File(src, f).copyTo(out, overwrite = true)
                // Each copy is rehashed against the pinned table, so a damaged source is rejected.
                if (sha256(out) != SHA256[f]) throw SecurityException("$f 复制后校验不符")
                out.setReadable(true, false)
            }
            // The sentinel is copied last, so a copy that stops midway never satisfies
            // installed().
            File(src, MARK).copyTo(File(app, MARK), overwrite = true)
            L.i("QNN 库已从 ${src.path} 复制到 ${app.path}")
            app
        } catch (t: Throwable) {
            L.e("QNN 库复制失败", t)
            // A failure removes the partial target so the next call copies again.
            app.deleteRecursively()
            null
        }
    }

    /** NPU 组件目录建不出或在下载中被删除；[gone] 表示是否被删除，[why] 是建目录失败的原因。 */
    class DirUnavailable(val dir: File, val gone: Boolean, val why: String? = null) : IllegalStateException(
        if (gone) "NPU 组件目录在下载过程中被删除：${dir.path}（可能被清理软件删除，请重新下载）"
        else "无法创建 NPU 组件目录：${dir.path}（可能被清理软件删除或无权限，请重启 App 再试）",
    )

    /**
     * Progress counts compressed bytes; mirror is the host name only, file is the library being
     * fetched or skipped.
     */
    class Progress(
        val done: Long,
        val total: Long,
        val mirror: String,
        val file: String,
    )
}
