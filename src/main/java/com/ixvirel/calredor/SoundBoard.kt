/*
 * Keeps a local sound library under the app's files directory, one subfolder per group holding raw
 * 48 kHz mono 16-bit little-endian .pcm files, and moves sounds into and out of it. Every import
 * route (shared file, picked uri, bundled asset, .mim3 ZIP pack) ends in decode, which turns audio
 * the platform codecs can read into resampled, peak-limited samples. It then passes through save,
 * which writes a uniquely named file. Listing rebuilds Sound values from the folder tree on each
 * call, so the disk is the only state, and find, fxGroups and exportGroup all go through it. Pack
 * building and export stream a manifest plus audio entries into a ZIP in the shared Downloads
 * folder.
 */
package com.ixvirel.calredor

import android.content.ContentValues
import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.abs

/**
 * 本地声音库 + 音效包系统。
 * 声音一律解码存为 48k 单声道 16bit PCM。
 */
object SoundBoard {
    /**
     * Sample rate of every stored .pcm file; durMs, the WAV header in exportGroup and the
     * resampler in decode all assume it.
     */
    const val SR = 48000
    /**
     * decode stops reading after MAX_SEC * SR mono samples and also truncates its resampled output
     * to that count, which is 28,800,000 samples.
     */
    const val MAX_SEC = 600     // 单条导入上限：10 分钟

    // 预设音效：内置包 assets/sfx/<名称>.mp3 首启播种进「效果包」。
    const val PACK_FX = "效果包"
    /**
     * Compared with the stored sfx_builtin_ver; while the stored value is lower, installBuiltins
     * rescans the assets on every call.
     */
    private const val BUILTIN_VER = 3   // 改内置包内容时 +1，已存在的预设不会被覆盖

    /**
     * Tested against the base name of each ZIP entry in importMim3; entries without one of these
     * endings are skipped.
     */
    private val AUDIO_EXT = Regex("\\.(mp3|ogg|m4a|aac|wav|flac|opus)$", RegexOption.IGNORE_CASE)

    /** 不在「本地」里的都算效果 */
    fun isFx(s: Sound) = s.pack != PACK_LOCAL

    /** 效果包里 ORDER 列出的内置音色才算预设 */
    fun isPreset(s: Sound) = s.pack == PACK_FX && s.name in ORDER

    /** 首启播种内置效果包。已存在的不覆盖。 */
    fun installBuiltins(ctx: Context) {
        val p = Prefs.main(ctx)
        // Once a run has stored BUILTIN_VER nothing is rescanned, even if some assets failed to
        // decode during that run.
        if (p.getInt("sfx_builtin_ver", 0) >= BUILTIN_VER) return
        // A missing or unreadable sfx asset folder gives an empty list, so the version is still
        // recorded and nothing is seeded.
        val names = runCatching { ctx.assets.list("sfx")?.toList().orEmpty() }.getOrDefault(emptyList())
        // Collects names that were seeded now or earlier; failed ones are not added, and the set
        // is written back together with the version.
        val done = p.getStringSet("sfx_builtin_done", emptySet())!!.toMutableSet()
        // mp3 与 mim3 都收
        names.filter { it.endsWith(".mp3") || it.endsWith(".mim3") }.sortedBy { it }.forEach { fname ->
            val name = fname.substringBeforeLast('.')
            // A sound already on disk in the effects group is kept as it is, so an earlier seed or
            // a user file with that name is never overwritten.
            if (File(File(dir(ctx), PACK_FX), "$name.pcm").exists()) {
                done.add(name)
                return@forEach
            }
            runCatching {
                // One fixed cache file is reused for each asset in turn, which works because the
                // loop runs sequentially.
                val tmp = File(ctx.cacheDir, "sfx_tmp.mp3")
                ctx.assets.open("sfx/$fname").use { inp -> FileOutputStream(tmp).use { inp.copyTo(it) } }
                importFile(ctx, tmp, PACK_FX, name)
                tmp.delete()
                done.add(name)
            }.onFailure { L.e("内置效果包 $fname 解码失败", it) }
        }
        // Saved only after the loop, so if the process dies midway the next call starts over and
        // the existence check skips finished files.
        p.edit().putStringSet("sfx_builtin_done", done).putInt("sfx_builtin_ver", BUILTIN_VER).apply()
    }

    // ────── 音效包（.mim3）导入导出 ──────

    /** 按文件名判断系统选出来的文件是不是 .mim3 音效包 */
    fun isMim3(ctx: Context, uri: Uri): Boolean =
        runCatching {
            // The display name comes from the provider; a throwing query or an empty cursor gives
            // false, and only a .mim3 ending in any case counts.
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()?.lowercase()?.endsWith(".mim3") == true

    /** 真正的 mim3 是 ZIP（PK 开头）；不是的按单个音频导入 */
    private fun isZip(f: File): Boolean = runCatching {
        // Reads only the first four bytes; a shorter file or a read error counts as not a ZIP.
        f.inputStream().use { val b = ByteArray(4); it.read(b) == 4 && b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte() }
    }.getOrDefault(false)

    /** 分组归属信息文件 */
    private const val META = ".pack.json"

    /** 导入 .mim3 音效包（ZIP = manifest.json + 音频）→ 自定义分组 */
    fun importMim3(ctx: Context, src: File, fallbackName: String): List<Sound> {
        // Non-ZIP input is imported as one audio file into the effects group under fallbackName
        // and returned as a one-item list.
        if (!isZip(src)) return listOf(importFile(ctx, src, PACK_FX, fallbackName))
        // A fresh folder for each call holds the extracted audio and is removed in the finally
        // block whether the import succeeds or not.
        val tmpDir = File(ctx.cacheDir, "mim3_${System.nanoTime()}")
        tmpDir.mkdirs()
        try {
            var manifest: JSONObject? = null
            val files = HashMap<String, File>()
            // Running total of uncompressed bytes across all entries, so many small files reach
            // the limit too.
            var total = 0L
            ZipInputStream(FileInputStream(src).buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (entry.isDirectory) continue
                    val base = entry.name.substringAfterLast('/')
                    // Hidden names such as the group metadata file are ignored, wherever they sit
                    // in the archive.
                    if (base.startsWith(".")) continue
                    // 防路径穿越
                    if (entry.name.contains("..")) continue
                    // The manifest is found by base name in any folder and any case; if there are
                    // several, the last one read wins, and malformed JSON throws out of the
                    // function.
                    if (base.equals("manifest.json", ignoreCase = true)) {
                        manifest = JSONObject(String(zip.readBytes(), Charsets.UTF_8).removePrefix("\uFEFF"))
                        continue
                    }
                    if (!AUDIO_EXT.containsMatchIn(base)) continue
                    // Prefixing the current count keeps two entries with the same base name from
                    // overwriting each other on disk, though the map below keeps only the later
                    // one.
                    val out = File(tmpDir, "${files.size}_${safe(base)}")
                    FileOutputStream(out).use { o ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = zip.read(buf)
                            if (n < 0) break
                            total += n.toLong()
                            // 解压总量上限 300MB
                            if (total > 314572800L) throw IOException(tr("音效包过大"))
                            o.write(buf, 0, n)
                        }
                    }
                    // Keyed by base name, so the manifest's "file" paths are matched by their last
                    // segment only.
                    files[base] = out
                }
            }
            val m = manifest ?: throw IllegalArgumentException(tr("音效包缺少 manifest.json"))
            // A manifest without format or version fields is accepted as format "mim3", version 1.
            if (m.optString("format", "mim3") != "mim3") throw IllegalArgumentException(tr("不是 mim3 声明文件"))
            if (m.optInt("version", 1) > 1) throw IllegalArgumentException(tr("音效包版本过新，请更新 CalreDor"))
            // Falls back from group to name to fallbackName, then goes through safe, so "My/Pack"
            // becomes "My_Pack".
            val g = safe(m.optString("group").ifBlank { m.optString("name").ifBlank { fallbackName } })
            // The local library name is reserved because isFx and fxGroups treat every other
            // folder as an effects group.
            require(g != PACK_LOCAL) { tr("分组名不能叫「本地」") }
            val arr = m.optJSONArray("sounds")
            val pairs = ArrayList<Pair<File, String>>()
            // With a declared list, listed files missing from the ZIP are logged and skipped and
            // unlisted audio is ignored; a blank name falls back to the file name without its
            // extension.
            if (arr != null && arr.length() > 0) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val fn = o.optString("file")
                    val f = files[fn.substringAfterLast('/')]
                    if (f == null) {
                        L.w("mim3 缺文件 $fn")
                    } else {
                        pairs.add(f to o.optString("name").ifBlank { fn.substringBeforeLast('.') })
                    }
                }
            } else {
                // 没有声明列表就全收
                for ((k, v) in files) pairs.add(v to k.substringBeforeLast('.'))
            }
            require(pairs.isNotEmpty()) { tr("音效包里没有音频") }
            // Each sound decodes on its own, so one failure is logged and dropped and the result
            // can be shorter than pairs; sounds saved earlier stay on disk.
            val sounds = pairs.mapNotNull { (f, n) ->
                runCatching { importFile(ctx, f, g, n) }
                    .onFailure { L.e("mim3 解码 $n 失败", it) }
                    .getOrNull()
            }
            // Throws only when every decode failed; partial success returns what was imported.
            require(sounds.isNotEmpty()) { tr("音效包里的音频都无法解码") }
            // A failure to write metadata is swallowed: the sounds stay imported and packInfo
            // returns null for the group. An earlier metadata file for the same group is replaced.
            runCatching {
                val meta = JSONObject().put("group", g)
                    .put("author", m.optString("author"))
                    .put("description", m.optString("description"))
                    .put("created", m.optString("created"))
                    .put("version", m.optInt("version", 1))
                // list never shows this file because it reads only .pcm files, and delete removes
                // it along with the folder.
                File(File(dir(ctx), g), META).writeText(meta.toString())
            }
            L.i("mim3 导入 分组=$g 作者=${m.optString("author")} 共 ${sounds.size}/${pairs.size} 个")
            return sounds
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    /** 先把 uri 落到缓存再按 .mim3 导入 */
    fun importMim3Uri(ctx: Context, uri: Uri): List<Sound> {
        // The stream is copied to a cache file first because importMim3 reads the file twice, once
        // for the magic check and once as a ZIP.
        val tmp = File(ctx.cacheDir, "in_${System.nanoTime()}.mim3")
        try {
            ctx.contentResolver.openInputStream(uri)!!.use { inp -> FileOutputStream(tmp).use { inp.copyTo(it) } }
            // If the pack has no group or name, the picked file's display name without its
            // extension becomes the group.
            return importMim3(ctx, tmp, safe(displayName(ctx, uri)))
        } finally {
            tmp.delete()
        }
    }

    /** 打包用的一条音频 */
    data class PackItem(val uri: Uri, val name: String, val ext: String)

    /** 自定义分组的归属信息 */
    data class PackInfo(val group: String, val author: String = "", val description: String = "", val count: Int = 0)

    /**
     * A missing file or any read or parse error gives null; count keeps its default of 0.
     */
    fun packInfo(ctx: Context, group: String): PackInfo? = runCatching {
        val f = File(File(dir(ctx), group), META)
        if (!f.exists()) return null
        val j = JSONObject(f.readText())
        PackInfo(group, j.optString("author"), j.optString("description"))
    }.getOrNull()

    /**
     * mim3 打包：把选好的音频 Uri 流式写进 .mim3，返回保存位置。
     * 分组名=用户输入的分组名，声音名=条目名。
     */
    fun buildMim3(ctx: Context, group: String, author: String, desc: String, items: List<PackItem>): String {
        val g = safe(group)
        require(g != PACK_LOCAL) { tr("分组名不能叫「本地」") }
        require(items.isNotEmpty()) { tr("至少选一个音频") }
        val seen = HashSet<String>()   // 包内文件名去重（不分大小写）
        val sounds = JSONArray()
        // Each entry pairs a name with a writer, so a source uri is opened only while its ZIP
        // entry is written.
        val entries = ArrayList<Pair<String, (OutputStream) -> Unit>>(items.size)
        items.forEach { it ->
            var fn = "${safe(it.name)}.${it.ext.lowercase()}"
            var i = 2
            // Two items named "Ding" with extension "MP3" become "Ding.mp3" and "Ding (2).mp3";
            // the check ignores case.
            while (!seen.add(fn.lowercase())) {
                fn = "${safe(it.name)} ($i).${it.ext.lowercase()}"
                i++
            }
            // The manifest stores the deduplicated file name but the plain display name, so on
            // import save numbers the duplicates.
            sounds.put(JSONObject().put("file", fn).put("name", safe(it.name)))
            entries.add(fn to { out: OutputStream ->
                ctx.contentResolver.openInputStream(it.uri)!!.use { s -> s.copyTo(out) }
                Unit
            })
        }
        // Same manifest shape that importMim3 reads: format, version, group, and sounds entries
        // with file and name.
        val manifest = JSONObject()
            .put("format", "mim3").put("version", 1).put("group", g)
            .put("author", author.trim()).put("description", desc.trim())
            .put("created", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            .put("app", "CalreDor 2.1.4-alpha.2").put("sounds", sounds)
        val path = writeMim3(ctx, g, manifest, entries)
        L.i("mim3 打包 分组=$g 作者=$author 共 ${items.size} 个 → 下载/CalreDor/$path")
        // Returns a translated path for display, not a uri or a file path.
        return tr("下载/CalreDor/{0}", path)
    }

    /** manifest + entries → 下载/CalreDor/<g>.mim3（流式写，不落内存），返回文件名 */
    private fun writeMim3(ctx: Context, g: String, m: JSONObject, entries: List<Pair<String, (OutputStream) -> Unit>>): String {
        // Initial display name; it is replaced by the name the provider actually stored.
        var fileOut = "$g.mim3"
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileOut)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
            // RELATIVE_PATH and MediaStore.Downloads need API 29 or later.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/CalreDor")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: throw IllegalStateException(tr("无法在下载目录创建文件"))
        // On any failure the half-written Downloads entry is deleted, ignoring errors from that
        // delete, and the original exception is rethrown.
        runCatching {
            ctx.contentResolver.openOutputStream(uri)!!.use { out ->
                ZipOutputStream(out).use { z ->
                    z.putNextEntry(ZipEntry("manifest.json"))
                    // The manifest is always the first entry, written with one-space indentation.
                    z.write(m.toString(1).toByteArray())
                    z.closeEntry()
                    // Each writer streams straight into its entry; a source that fails to open
                    // throws into the cleanup above.
                    entries.forEach { (fn, write) ->
                        z.putNextEntry(ZipEntry(fn)); write(z); z.closeEntry()
                    }
                }
            }
            // 系统可能改名：以落库文件名为准
            fileOut = runCatching {
                ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: fileOut
            }.getOrDefault(fileOut)
        }.onFailure { runCatching { ctx.contentResolver.delete(uri, null, null) }; throw it }
        return fileOut
    }

    /** 导出音效包 → 下载/CalreDor/xxx.mim3，声音写成 48k 单声道 wav。
     *  作者/备注没填时带入建包时存的归属。 */
    fun exportGroup(ctx: Context, group: String, author: String = "", desc: String = ""): String {
        // Reads the disk on each call, so the export reflects current files.
        val sounds = list(ctx).filter { it.pack == group }
        require(sounds.isNotEmpty()) { tr("这个分组是空的") }
        val info = packInfo(ctx, group)
        val sounds2 = JSONArray()
        val used = HashSet<String>()
        val entries = sounds.map { s ->
            var fileName = "${safe(s.name)}.wav"
            var i = 2
            // Same case-insensitive numbering as buildMim3, always with a .wav extension.
            while (!used.add(fileName.lowercase())) {
                fileName = "${safe(s.name)} ($i).wav"
                i++
            }
            sounds2.put(JSONObject().put("file", fileName).put("name", s.name))
            fileName to { out: OutputStream ->
                val n = s.file.length().toInt()
                // Canonical 44-byte PCM header. For one second of audio, n is 96000 bytes, so the
                // RIFF size is 96036, the byte rate 96000, block align 2, 16 bits, data 96000.
                val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                head.put("RIFF".toByteArray()).putInt(36 + n).put("WAVE".toByteArray())
                    .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                    .putInt(SR).putInt(SR * 2).putShort(2).putShort(16)
                    .put("data".toByteArray()).putInt(n)
                out.write(head.array()); s.file.inputStream().use { it.copyTo(out) }
                Unit
            }
        }
        // The effects group is exported as "预设音效"; importMim3 takes group names as given, so
        // re-importing creates a separate group rather than merging into PACK_FX.
        val m = JSONObject()
            .put("format", "mim3").put("version", 1)
            .put("group", if (group == PACK_FX) "预设音效" else group)
            // 填了用填的；没填就带入建包时存的归属
            .put("author", author.ifBlank { info?.author.orEmpty() })
            .put("description", desc.ifBlank { info?.description.orEmpty() })
            .put("created", SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Date()))
            .put("app", "CalreDor 2.1.4-alpha.2").put("sounds", sounds2)
        // The file name is built from the manifest group, so the effects group's file gets the
        // renamed title.
        val path = writeMim3(ctx, safe(m.getString("group")), m, entries)
        L.i("mim3 导出 分组=$group 共 ${sounds.size} 个 → 下载/CalreDor/$path")
        return tr("下载/CalreDor/{0}", path)
    }

    /** 效果分组名列表（不含本地） */
    fun fxGroups(ctx: Context): List<String> =
        list(ctx).map { it.pack }.filter { it != PACK_LOCAL }.distinct()

    /** 系统选出来的文件用哪个后缀：扩展名不认识就问 ContentResolver */
    fun audioExt(ctx: Context, uri: Uri): String {
        val d = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull().orEmpty().substringAfterLast('.', "").lowercase()
        // Same extensions as AUDIO_EXT; an unknown or missing extension falls back to the
        // provider's MIME type, with mp3 as the last resort.
        val isAudioExt = d in setOf("mp3","ogg","m4a","aac","wav","flac","opus")
        if (isAudioExt) return d
        // 不认识的 mime 兜底 mp3
        return when (ctx.contentResolver.getType(uri)) {
            "audio/mp4", "audio/aac" -> "m4a"
            "audio/ogg" -> "ogg"
            "audio/x-wav", "audio/wav" -> "wav"
            "audio/flac" -> "flac"
            else -> "mp3"
        }
    }

    const val PACK_LOCAL = "本地"

    /**
     * Creates the folder if needed on every call, so callers never see it missing.
     */
    fun dir(ctx: Context): File =
        File(ctx.filesDir, "sounds").apply { mkdirs() }

    data class Sound(val pack: String, val name: String, val file: File) {
        /**
         * Unique because save numbers clashing names within a folder; find relies on this.
         */
        val id: String get() = "$pack/$name"
        /**
         * Two bytes per sample: a 96000-byte file gives 48000 samples, which is 1000 ms.
         */
        val durMs: Long get() = file.length() / 2 * 1000 / SR
    }

    /**
     * Sets the listing order and also decides which effects-group names isPreset protects.
     */
    private val ORDER = listOf("大笑", "鼓掌", "欢呼", "唏嘘", "哇哦", "叮", "失败", "冷笑话", "乌鸦")

    fun list(ctx: Context): List<Sound> {
        val out = ArrayList<Sound>()
        // Folders are sorted by name. Inside each, ORDER members come first by their index and
        // others take 99, so the preset "叮" (index 5) precedes any custom sound; ties are broken
        // by modification time.
        dir(ctx).listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }
            .forEach { pack ->
                pack.listFiles().orEmpty().filter { it.name.endsWith(".pcm") }
                    // 预设按自定义顺序，其余按修改时间先后
                    .sortedWith(compareBy({ f -> ORDER.indexOf(f.name.removeSuffix(".pcm")).let { if (it < 0) 99 else it } }, { f -> f.lastModified() }))
                    .forEach { out.add(Sound(pack.name, it.name.removeSuffix(".pcm"), it)) }
            }
        return out
    }

    /**
     * Rescans the disk on each call.
     */
    fun find(ctx: Context, id: String): Sound? =
        list(ctx).firstOrNull { it.id == id }

    /**
     * Path-reserved characters and line breaks become "_", then the result is trimmed and cut to
     * 40 characters, so "a/b:c" gives "a_b_c". ".", "..", or an empty result becomes "素材".
     */
    fun safe(n: String) = n.replace(Regex("[\\\\/:*?\"<>|\\n\\r]"), "_").trim().take(40)
        .let { if (it == "." || it == "..") "" else it }.ifEmpty { "素材" }

    /** 从 uri 取文件名（去后缀） */
    fun displayName(ctx: Context, uri: Uri): String =
        runCatching {
            // If the query throws or returns no row, the result is "素材".
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
            ?.substringBeforeLast('.') ?: "素材"

    /** 导入一个音频 uri：解码 → 重采样 → 落盘。同名加序号。 */
    fun importUri(ctx: Context, uri: Uri, pack: String = PACK_LOCAL): Sound {
        val name = safe(displayName(ctx, uri))
        // decode reads through the file descriptor; the pack is not sanitized here, but save runs
        // safe on it.
        val pcm = ctx.contentResolver.openFileDescriptor(uri, "r")!!.use { decode(it.fileDescriptor, null) }
        return save(ctx, pack, name, pcm)
    }

    /** 分享进来的文件：先落盘成原扩展名再解码，
     *  SILK 这种解不开的告诉人为什么。 */
    fun importShared(ctx: Context, uri: Uri, pack: String = PACK_LOCAL): Sound {
        // Name sources are tried in order: provider display name, then the uri's last path
        // segment, then "素材".
        val full = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "素材"
        // A name like ".hidden" would strip to empty, so the full name is kept instead.
        val name = safe(full.substringBeforeLast('.').ifEmpty { full })
        // "voice.amr" keeps "amr"; no extension, or one longer than five characters or not
        // alphanumeric, gives "audio".
        val ext = full.substringAfterLast('.', "").lowercase()
            .takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }
            ?: "audio"
        // A nanoTime name in its own cache subfolder; the finally block deletes it whatever
        // happens.
        val tmp = File(ctx.cacheDir, "share-import").apply { mkdirs() }
            .let { File(it, "${System.nanoTime()}.$ext") }
        try {
            // copyTo returns the byte count, so an empty share is caught just below.
            val size = ctx.contentResolver.openInputStream(uri)
                ?.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
                ?: throw IOException(tr("打不开分享的文件"))
            if (size <= 0) throw IOException(tr("分享的文件是空的"))
            // SILK（QQ/微信语音）手机自带解不开——先认出来，别让解码器报个天书
            val probe = runCatching {
                // Reads at most 12 bytes as ISO-8859-1 text and searches them for the marker
                // anywhere, not only at offset 0.
                tmp.inputStream().use { inp ->
                    val b = ByteArray(12)
                    val n = inp.read(b)
                    if (n > 0) String(b, 0, n, Charsets.ISO_8859_1) else ""
                }
            }.getOrDefault("")
            if ("#!SILK" in probe) {
                throw IllegalArgumentException(tr("这是 QQ/微信的 SILK 语音，手机系统解不开，请先转成 mp3/wav"))
            }
            return save(ctx, pack, name, decode(null, tmp.absolutePath))
        } finally { tmp.delete() }
    }

    /**
     * Sanitizes both pack and name here, because callers pass raw manifest or asset names.
     */
    fun importFile(ctx: Context, src: File, pack: String, name: String): Sound {
        val pcm = decode(null, src.absolutePath)
        return save(ctx, safe(pack), safe(name), pcm)
    }

    private fun save(ctx: Context, pack: String, name: String, pcm: ShortArray): Sound {
        // SR / 20 is 2400 samples, so clips of 50 ms or less are rejected.
        require(pcm.size > SR / 20) { tr("解码后没有声音") }
        val d = File(dir(ctx), safe(pack)).apply { mkdirs() }
        var f = File(d, "$name.pcm")
        var i = 2
        // If "x.pcm" exists the file becomes "x (2).pcm", then "x (3).pcm", and so on.
        while (f.exists()) f = File(d, "$name ($i).pcm").also { i++ }
        // Little-endian, matching the order that exportGroup writes and durMs assumes.
        val bb = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bb.asShortBuffer().put(pcm)
        f.writeBytes(bb.array())
        L.i("语音包 导入 ${f.parentFile?.name}/${f.name} ${pcm.size * 1000L / SR}ms")
        return Sound(d.name, f.name.removeSuffix(".pcm"), f)
    }

    fun delete(s: Sound) {
        // 内置预设不可删
        if (isPreset(s)) return
        s.file.delete()
        // 分组里没声音了就把目录清掉
        s.file.parentFile?.takeIf { it.list()?.none { f -> f.endsWith(".pcm") } == true }
            ?.deleteRecursively()
    }

    /**
     * Returns false for presets, for a name already taken, or when renameTo fails; the passed
     * Sound still points at the old file afterwards.
     */
    fun rename(s: Sound, newName: String): Boolean {
        if (isPreset(s)) return false
        val f = File(s.file.parentFile, safe(newName) + ".pcm")
        if (f.exists()) return false
        return s.file.renameTo(f)
    }

    /** MediaCodec 解码任意音频 → 单声道 48k 16bit。单条上限 MAX_SEC。 */
    fun decode(fd: FileDescriptor?, path: String?): ShortArray {
        val ex = MediaExtractor()
        try {
            // A non-null fd takes precedence; otherwise path must be non-null.
            if (fd != null) ex.setDataSource(fd) else ex.setDataSource(path!!)
            var track = -1
            for (i in 0 until ex.trackCount)
                // Uses the first track whose MIME starts with audio/.
                if (ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) { track = i; break }
            require(track >= 0) { tr("不是音频文件") }
            ex.selectTrack(track)
            val fmt = ex.getTrackFormat(track)
            val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            var srIn: Int
            var chIn: Int
            // Holds samples at the input rate, downmixed to floats roughly in -1..1.
            var mono = FloatArray(262144)  // 起步 256K 个采样，不够再涨
            var nMono = 0
            val info = MediaCodec.BufferInfo()
            var inDone = false
            var eos = false
            var floatOut = false
            try {
                codec.configure(fmt, null, null, 0)
                codec.start()
                // Initial values from the container; an output format change can replace them
                // before any samples arrive.
                srIn = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                chIn = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                while (!eos) {
                    if (!inDone) {
                        // Feeding and draining share one loop with 10 ms waits, so neither side
                        // blocks the other.
                        val ix = codec.dequeueInputBuffer(10_000)
                        if (ix >= 0) {
                            val buf = codec.getInputBuffer(ix)!!
                            val n = ex.readSampleData(buf, 0)
                            // Once the extractor runs dry, a single end-of-stream buffer is queued
                            // and input stops.
                            if (n < 0) { codec.queueInputBuffer(ix, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true }
                            else { codec.queueInputBuffer(ix, 0, n, ex.sampleTime, 0); ex.advance() }
                        }
                    }
                    // Other negative codes, such as try-again-later, match no branch and the loop
                    // simply polls again.
                    when (val ox = codec.dequeueOutputBuffer(info, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            codec.outputFormat.let { f ->
                                srIn = f.getInteger(MediaFormat.KEY_SAMPLE_RATE); chIn = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                // Output is either float or 16-bit depending on the decoder's
                                // declared encoding.
                                floatOut = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                    f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                            }
                        }
                        in 0..Int.MAX_VALUE -> {
                            val buf = codec.getOutputBuffer(ox)!!.order(ByteOrder.LITTLE_ENDIAN)
                            buf.position(info.offset); buf.limit(info.offset + info.size)
                            // A 4096-byte 16-bit stereo buffer gives 4096 / 2 / 2 = 1024 frames.
                            val nFrames = (if (floatOut) info.size / 4 else info.size / 2) / chIn
                            // Grows to double the size, or to the exact need if doubling is not
                            // enough.
                            if (nMono + nFrames > mono.size) mono = mono.copyOf(maxOf(mono.size * 2, nMono + nFrames))
                            if (floatOut) { val sb = buf.asFloatBuffer()
                                repeat(nFrames) { var s = 0f; repeat(chIn) { s += sb.get() }; mono[nMono++] = s / chIn } }
                            else { val sb = buf.asShortBuffer()
                                // Each frame's channels are averaged; 16-bit values are scaled
                                // into -1..1 first.
                                repeat(nFrames) { var s = 0f; repeat(chIn) { s += sb.get() / 32768f }; mono[nMono++] = s / chIn } }
                            codec.releaseOutputBuffer(ox, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
                            // The limit counts samples at the input rate; for 44.1 kHz input,
                            // 28,800,000 samples take about 653 s.
                            if (nMono.toLong() * 4 > MAX_SEC * SR * 4L) eos = true  // 输入侧硬顶
                        }
                    }
                }
            } catch (e: Throwable) {
                // The codec is stopped and released before rethrowing; the extractor is released
                // by the outer finally.
                runCatching { codec.stop() }; codec.release()
                throw e
            }
            runCatching { codec.stop() }; codec.release()
            // 线性重采样到 48k + 峰值归一化 + 截上限
            val outLen = minOf((nMono.toLong() * SR / srIn).toInt(), MAX_SEC * SR)
            // With ratio 0.91875, output sample 1 reads position 0.91875 and blends mono[0] and
            // mono[1].
            val ratio = srIn / SR.toDouble()
            var peak = 1e-6f
            for (i in 0 until nMono) peak = maxOf(peak, abs(mono[i]))
            // Only attenuates: a peak of 1.98 gives a gain of 0.5, while quieter audio keeps gain
            // 1.
            val gain = if (peak > 0.99f) 0.99f / peak else 1f
            val out = ShortArray(outLen)
            for (i in 0 until outLen) {
                val x = i * ratio; val xi = x.toInt(); val f = (x - xi).toFloat()
                // Indices are clamped to the last sample; when nMono is 0, outLen is 0 and this
                // loop never runs.
                val a = mono[minOf(xi, nMono - 1)]; val b = mono[minOf(xi + 1, nMono - 1)]
                val s = (a + (b - a) * f) * gain * 32767f
                out[i] = s.toInt().coerceIn(-32768, 32767).toShort()
            }
            return out
        } finally { ex.release() }
    }
}
