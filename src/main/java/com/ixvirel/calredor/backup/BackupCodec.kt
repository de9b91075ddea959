package com.ixvirel.calredor.backup

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Codec for the CalreDor backup bundle: a zip of
 *   manifest.json            — format, app version, per-root file counts and summary counts
 *   prefs/{file}.json        — the exported pref values of one pref file, typed
 *   files/{root}/{rel-path}  — the user data files (see [keepFile])
 *
 * Works on streams and plain maps; the include/exclude policy is [keepPrefKey]
 * for prefs and [keepFile] for data files, applied both when packing and when
 * unpacking.
 *
 * JSON is read and written with MiniJson.
 */
object BackupCodec {
    /** Zip entry holding the [Manifest]; always the first entry written. */
    const val MANIFEST = "manifest.json"
    const val FORMAT = "calredor-backup"
    /** Format version written into each manifest. */
    const val FORMAT_VERSION = 1

    /** Pref files whose keys may be exported. */
    val PREF_FILES = listOf("calredor", "live", "beacon")

    /** Data roots packed under files/. Only the roots named here can enter the bundle. */
    val ROOTS = listOf(
        "sounds",
        "voiceprint",
        "tts_library",
    )

    // ── THE POLICY ──────────────────────────────────────────────────────────
    // Keys and key prefixes are excluded by explicit name, each with its reason.

    /** Keys EXCLUDED by exact name, with the reason. */
    val EXCLUDED_KEY_REASONS: Map<String, String> = linkedMapOf(
        "_migrated" to "",
        "routeMigrated" to "",
        "cal_epoch" to "",
        "consent_v" to "隐私 / 统计同意弹窗的版本，应在每次安装上由本人重新确认",
        "show_slots" to "公告位运行态",
        "slot_seen" to "公告曝光去重（按天）",
        "slot_dismiss_ids" to "公告当天关闭记录",
        "sponsors_json" to "",
        "gh_stars" to "",
        "upd_mirror_cache" to "",
        "sfx_builtin_done" to "",
        "sfx_builtin_ver" to "内置音效版本（同上）",
        "self_ok" to "",
        "shell_noroute" to "本机判定的「shell 无音频路由权限」记忆，设备相关",
        "iid" to "",
        "link_dev_id" to "",
        "ts_ok" to "Tailscale 插件就绪标记（插件不进包）",
        "ts_on" to "Tailscale 运行开关（插件不进包，开着但插件缺失会被代码自动关掉）",
        "float_x" to "旧悬浮播放按钮的屏幕像素坐标，换机 / 换分辨率可能出屏",
        "float_y" to "",
        "lf_x" to "实时悬浮窗的屏幕像素坐标，换机可能出屏（贴边方向 lf_right 照常备份）",
        "lf_y" to "",
    )

    /** Key PREFIXES excluded, e.g. per-device benchmark summaries. */
    val EXCLUDED_PREFIX_REASONS: Map<String, String> = linkedMapOf(
        "bench_" to "各音色测速 / 性能测试结果摘要，随机型、模型、版本变化，换机后会误导",
        "slot_dismiss_" to "旧版公告关闭记录",
    )

    /** Predicate form of [EXCLUDED_KEY_REASONS]/[EXCLUDED_PREFIX_REASONS]:
     *  true  = exported. Only keys of [PREF_FILES] can be exported. */
    fun keepPrefKey(file: String, key: String): Boolean {
        if (file !in PREF_FILES || key.isEmpty()) return false
        if (key in EXCLUDED_KEY_REASONS) return false
        if (EXCLUDED_PREFIX_REASONS.keys.any { key.startsWith(it) }) return false
        return true
    }

    /** File extensions that are never packed into a bundle. */
    val MODEL_EXT = setOf("onnx", "ort", "pth", "pt", "ckpt", "safetensors", "index", "so", "aar", "apk", "tflite", "dlc", "zip")

    /** Ids of the built-in sound effects, whose .pcm files are left out of the bundle. */
    val BUILTIN_SFX = setOf("大笑", "鼓掌", "欢呼", "唏嘘", "哇哦", "叮", "失败", "冷笑话", "乌鸦")

    fun keepFile(root: String, rel: String): Boolean {
        if (root !in ROOTS || !safeRel(rel)) return false
        val name = rel.substringAfterLast('/')
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext in MODEL_EXT) return false
        // temporary and partially written files
        if (name.endsWith(".tmp") || name.endsWith(".part")) return false
        // built-in SFX pcm files one directory level below the sounds root
        if (root == "sounds" && rel.count { it == '/' } == 1 &&
            rel.substringBefore('/') == "效果包" && ext == "pcm" && name.removeSuffix(".pcm") in BUILTIN_SFX
        ) return false
        return true
    }

    /** Reject roots, traversal, control chars, backslashes, drive letters, and empty segments. */
    fun safeRel(rel: String): Boolean {
        if (rel.isEmpty() || rel.length > 512) return false
        if (rel.startsWith("/") || rel.contains('\\') || rel.contains(':')) return false
        if (rel.any { c -> c < ' ' || c.code == 0x7f }) return false
        return rel.split(*charArrayOf('/', '\\')).all { seg -> seg.isNotEmpty() && seg != "." && seg != ".." }
    }

    /** A classified archive entry name. */
    sealed class Entry {
        object ManifestFile : Entry()
        data class Prefs(val file: String) : Entry()
        data class Data(val root: String, val rel: String) : Entry()
    }

    fun safeEntry(name: String): Entry? {
        if (!safeRel(name)) return null
        if (name == MANIFEST) return Entry.ManifestFile
        if (name.startsWith("prefs/")) {
            val f = name.removePrefix("prefs/")
            if ('/' in f || !f.endsWith(".json")) return null
            val file = f.removeSuffix(".json")
            return if (file in PREF_FILES) Entry.Prefs(file) else null // unknown pref group → ignore (forward compat)
        }
        if (name.startsWith("files/")) {
            val rest = name.removePrefix("files/")
            val root = rest.substringBefore('/', missingDelimiterValue = "")
            val rel = rest.substringAfter('/', missingDelimiterValue = "")
            if (root in ROOTS && rel.isNotEmpty()) return Entry.Data(root, rel)
        }
        return null
    }

    // ── pack ────────────────────────────────────────────────────────────────

    /** A data file to pack: [root] is a bundle root, [rel] is relative to it. */
    class FileItem(val root: String, val rel: String, val file: File)

    class RootInfo(val files: Int, val bytes: Long)

    class Manifest(
        val formatVersion: Int,
        val appVersionName: String,
        val appVersionCode: Long,
        val createdAtMs: Long,
        val createdAt: String,
        /** number of exported keys per pref file */
        val prefs: Map<String, Int>,
        val roots: Map<String, RootInfo>,
        /** summary counts, see [summaryCounts] */
        val counts: Map<String, Int>,
    )

    /**
     * Write a bundle into [out].
     * @param prefs full raw maps per file (filtered by [keepPrefKey] on the way)
     * @param files data files found under the bundle roots; entries that are not
     *   regular files or fail [keepFile] are skipped
     * @param rootsScanned the data roots whose file counts go into the manifest
     * @return the manifest that was written
     */
    fun pack(
        out: OutputStream,
        appVersionName: String,
        appVersionCode: Long,
        exportedAtMillis: Long,
        exportedAt: String,
        prefs: Map<String, Map<String, Any?>>,
        files: List<FileItem>,
        rootsScanned: Collection<String> = ROOTS,
    ): Manifest {
        val keptPrefs = PREF_FILES
            .filter { it in prefs }
            .associateWith { filterPrefs(it, prefs.getValue(it)) }
        val packed = files
            .filter { it.file.isFile && keepFile(it.root, it.rel) }
        val rootInfo = LinkedHashMap<String, RootInfo>()
        for (root in ROOTS) {
            if (root !in rootsScanned) continue
            val entries = packed.filter { it.root == root }
            rootInfo[root] = RootInfo(entries.size, entries.sumOf { it.file.length() })
        }
        val manifest = Manifest(
            formatVersion = FORMAT_VERSION,
            appVersionName = appVersionName,
            appVersionCode = appVersionCode,
            createdAtMs = exportedAtMillis,
            createdAt = exportedAt,
            prefs = keptPrefs.mapValues { it.value.size },
            roots = rootInfo,
            counts = summaryCounts(keptPrefs),
        )
        ZipOutputStream(out.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(MANIFEST))
            zip.write(manifestJson(manifest).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            for ((file, map) in keptPrefs) {
                zip.putNextEntry(ZipEntry("prefs/$file.json"))
                zip.write(prefsJson(map).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
            for (it in packed) {
                zip.putNextEntry(ZipEntry("files/${it.root}/${it.rel}"))
                it.file.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return manifest
    }

    /** Apply the key policy to one group's raw map: drop excluded keys, null values
     *  and any value type the bundle format cannot carry; sorted by key. */
    fun filterPrefs(file: String, all: Map<String, Any?>): Map<String, Any?> =
        all.filterValues { it != null }
            .filterKeys { keepPrefKey(file, it) }
            .filterValues { typeOf(it) != null }
            .toSortedMap()

    private fun typeOf(v: Any?): String? = when (v) {
        is String -> "s"
        is Int -> "i"
        is Long -> "l"
        is Float -> "f"
        is Boolean -> "b"
        is Set<*> -> if (v.all { it is String }) "ss" else null
        else -> null
    }

    /** Counts user presets, repos and voice aliases in [prefs]. */
    fun summaryCounts(prefs: Map<String, Map<String, Any?>>): Map<String, Int> {
        val main = prefs["calredor"].orEmpty()
        val live = prefs["live"].orEmpty()
        val userPresets = main.entries
            .filter { it.key.startsWith("user_presets_") }
            .sumOf { arrLen(it.value) }
        val repos = main["repos"]?.let { arrLen(it) } ?: 0
        val aliases = (main.keys + live.keys).count { it.startsWith("alias_") }
        return linkedMapOf(
            "userPresets" to userPresets,
            "repos" to repos,
            "voiceAliases" to aliases,
        )
    }

    private fun arrLen(o: Any?): Int =
        (o as? String)?.let { runCatching { (MiniJson.parse(it) as? List<*>)?.size }.getOrNull() } ?: 0

    // ── unpack ──────────────────────────────────────────────────────────────

    /** Limits enforced while extracting; exceeding any aborts the import. */
    class Limits(
        val maxEntries: Int = 20_000,
        val maxEntryBytes: Long = 1L shl 30,    // 1 GiB
        val maxTotalBytes: Long = 4L shl 30,    // 4 GiB
        val maxSmallBytes: Int = 8 * 1024 * 1024, // manifest / prefs json
    )

    class BadBackup(msg: String) : Exception(msg)

    class Unpacked(
        val manifest: Manifest,
        /** decoded, policy-filtered pref groups */
        val prefs: Map<String, Map<String, Any>>,
        /** extracted data files as root → rel paths under the staging dir */
        val files: Map<String, List<String>>,
        /** entries skipped as unknown or excluded by policy */
        val ignored: Int,
        val staging: File,
    )

    /**
     * Validate and extract a zip into [staging], enforcing size/path/format
     * limits. Prefs are PARSED but not applied. Raises [BadBackup] on any
     * structural problem.
     */
    fun unpack(input: InputStream, staging: File, limits: Limits = Limits()): Unpacked {
        staging.mkdirs()
        val stagingRoot = staging.canonicalFile
        var manifestJson: String? = null
        val prefsRaw = HashMap<String, String>()
        val files = LinkedHashMap<String, MutableList<String>>()
        var total = 0L
        var entries = 0
        var ignored = 0
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entries++
                if (entries > limits.maxEntries) throw BadBackup("too many entries")
                if (entry.isDirectory) { zip.closeEntry(); continue }
                val name = entry.name
                val parsed = safeEntry(name)
                if (parsed == null) {
                    // unknown entries are skipped, but path-shaped names fail the whole import
                    if (name.split(*charArrayOf('/', '\\')).any { it == ".." } || name.startsWith("/") ||
                        name.startsWith("\\") || name.contains(Regex("^[A-Za-z]:"))
                    ) throw BadBackup("unsafe entry: $name")
                    ignored++; zip.closeEntry(); continue
                }
                when (parsed) {
                    is Entry.ManifestFile -> manifestJson = readSmall(zip, limits.maxSmallBytes).toString(Charsets.UTF_8)
                    is Entry.Prefs -> prefsRaw[parsed.file] = readSmall(zip, limits.maxSmallBytes).toString(Charsets.UTF_8)
                    is Entry.Data -> {
                        // policy check on extract too: never trust only the writer's filter
                        if (!keepFile(parsed.root, parsed.rel)) { ignored++; zip.closeEntry(); continue }
                        val dest = File(stagingRoot, "${parsed.root}/${parsed.rel}").canonicalFile
                        if (!dest.path.startsWith(stagingRoot.path + File.separator))
                            throw BadBackup("unsafe entry: $name")
                        dest.parentFile?.mkdirs()
                        var written = 0L
                        dest.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = zip.read(buf)
                                if (n < 0) break
                                written += n; total += n
                                if (written > limits.maxEntryBytes || total > limits.maxTotalBytes)
                                    throw BadBackup("too large")
                                out.write(buf, 0, n)
                            }
                        }
                        files.getOrPut(parsed.root) { ArrayList() }.add(parsed.rel)
                    }
                }
                zip.closeEntry()
            }
        }
        val manifest = parseManifest(manifestJson ?: throw BadBackup("no manifest"))
        val prefs = PREF_FILES.mapNotNull { f -> prefsRaw[f]?.let { f to parsePrefs(f, it) } }.toMap()
        return Unpacked(manifest, prefs, files, ignored, staging)
    }

    private fun readSmall(i: InputStream, max: Int): ByteArray {
        val bo = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = i.read(buf)
            if (n < 0) break
            bo.write(buf, 0, n)
            if (bo.size() > max) throw BadBackup("entry too large")
        }
        return bo.toByteArray()
    }

    // ── json: prefs ─────────────────────────────────────────────────────────

    /** Each value is stored with its type tag and as a string (a sorted string
     *  list for string sets), so int/long/float/boolean/stringSet/string keep
     *  their type instead of being blurred into JSON numbers. */
    fun prefsJson(map: Map<String, Any?>): String {
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in map) {
            val t = typeOf(v) ?: continue
            val jv: Any? = when (v) {
                is Set<*> -> ArrayList(v.map { it as String }).sorted()
                else -> v.toString()
            }
            out[k] = linkedMapOf<String, Any?>("t" to t, "v" to jv)
        }
        return MiniJson.write(out)
    }

    fun parsePrefs(file: String, text: String): Map<String, Any> {
        val root = MiniJson.parse(text) as? Map<*, *> ?: throw BadBackup("bad prefs $file")
        val out = LinkedHashMap<String, Any>()
        for ((ko, vo) in root) {
            val k = ko as? String ?: continue
            if (!keepPrefKey(file, k)) continue
            val m = vo as? Map<*, *> ?: continue
            val t = m["t"] as? String
            val v = m["v"]
            val value: Any = when (t) {
                "s" -> v as? String
                "i" -> (v as? String)?.toIntOrNull()
                "l" -> (v as? String)?.toLongOrNull()
                "f" -> (v as? String)?.toFloatOrNull()
                "b" -> (v as? String)?.toBooleanStrictOrNull()
                "ss" -> (v as? List<*>)?.takeIf { l -> l.all { it is String } }
                    ?.map { it as String }?.toSet()
                else -> null
            } ?: continue
            out[k] = value
        }
        return out
    }

    // ── json: manifest ──────────────────────────────────────────────────────

    fun manifestJson(m: Manifest): String = MiniJson.write(
        linkedMapOf<String, Any?>(
            "format" to FORMAT,
            "formatVersion" to m.formatVersion,
            "appVersionName" to m.appVersionName,
            "appVersionCode" to m.appVersionCode,
            "createdAt" to m.createdAt,
            "createdAtMs" to m.createdAtMs,
            "prefs" to m.prefs,
            "roots" to m.roots.mapValues {
                linkedMapOf<String, Any?>("files" to it.value.files, "bytes" to it.value.bytes)
            },
            "counts" to m.counts,
            "excludes" to listOf(
                "models", "voice/model weights", "logs", "crash", "output",
                "recordings", "clips", "manual", "plugins", "caches",
            ),
        )
    )

    fun parseManifest(text: String): Manifest {
        val root = runCatching { MiniJson.parse(text) }.getOrNull() as? Map<*, *>
            ?: throw BadBackup("bad manifest")
        if (root["format"] != FORMAT) throw BadBackup("not a CalreDor backup")
        val fv = (root["formatVersion"] as? Number)?.toInt()
            ?: throw BadBackup("bad manifest")
        return Manifest(
            formatVersion = fv,
            appVersionName = root["appVersionName"] as? String ?: "?",
            appVersionCode = manifestLong(root, "appVersionCode"),
            createdAtMs = manifestLong(root, "createdAtMs"),
            createdAt = root["createdAt"] as? String ?: "",
            prefs = (root["prefs"] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
                (k as? String)?.let { it to ((v as? Number)?.toInt() ?: return@mapNotNull null) }
            }.toMap(),
            roots = (root["roots"] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
                val name = k as? String ?: return@mapNotNull null
                if (name !in ROOTS) return@mapNotNull null
                val mm = v as? Map<*, *> ?: return@mapNotNull null
                name to RootInfo(
                    (mm["files"] as? Number)?.toInt() ?: 0,
                    (mm["bytes"] as? Number)?.toLong() ?: 0L,
                )
            }.toMap(),
            counts = (root["counts"] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
                (k as? String)?.let { it to ((v as? Number)?.toInt() ?: return@mapNotNull null) }
            }.toMap(),
        )
    }

    private fun manifestLong(root: Map<*, *>, key: String): Long =
        (root[key] as? Number)?.toLong() ?: 0L
}
