/*
 * Turns a repository address that a user typed into a models.json URL, fetches that manifest,
 * parses it into the data classes, and installs the files it lists. Input goes through
 * normalizeInput and manifestUrl; the text then goes to parse, or to checkText for a dry run.
 * fetchAll merges several manifests, and the earlier source wins when two entries share a key.
 * Every download entry point opens connections through open; all except downloadSound write
 * through receive, either directly or through downloadMirrors, which tries each source in order.
 * The object keeps no mutable state, and progress counters live inside each call.
 */
package com.ixvirel.calredor.repo

import android.content.Context
import com.ixvirel.calredor.L
import com.ixvirel.calredor.ModelStore
import com.ixvirel.calredor.SoundBoard
import com.ixvirel.calredor.tr
import com.ixvirel.calredor.writeAtomic
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest

// 模型仓库：从 GitHub / 魔搭 / CNB / 任意静态直链读 models.json，再按清单下载文件
object ModelRepo {

    // TTS 文件只许落在 tts 目录下的这几类路径
    private val TTS_RE = Regex("^(?:[\\w.]+\\.(?:onnx|data|txt)|ref/[\\w.]+\\.(?:refbin|txt))$")

    // 清单是一份静态 JSON：base=基础依赖，models=变声音色，sounds=音效，另有 TTS、句级模型、音高模型
    // parts=大文件的切片；装机时按顺序流式合并回同一个文件，sha256 仍核对整体
    data class RFile(val name: String, val url: String, val sha256: String, val size: Long,
                     val parts: List<String> = emptyList())
    /**
     * gender reaches here only as female, male, anime or other, because parse folds unknown values
     * into other; repo is never read from JSON, and fetchAll sets it to the input string the
     * manifest came from.
     */
    data class RModel(
        val id: String, val name: String, val author: String,
        val desc: String, val license: String, val files: List<RFile>,
        // 音色性别：female/male/anime，其余一律当 other
        val gender: String = "other",
        // 带来这个音色的仓库地址
        val repo: String = "",
        // 本模型自带的试听片段
        val preview: Map<String, VoicePreview.Clip> = emptyMap()
    ) {
        // Sums the declared sizes, so a file without a size adds 0; for example, files of 100 and
        // 0 bytes give 100.
        val totalSize: Long get() = files.sumOf { it.size }
    }
    data class RSound(val pack: String, val name: String, val url: String, val sha256: String, val size: Long) {
        /**
         * Joins pack and name with a slash, so two packs can hold the same name; fetchAll
         * deduplicates sounds by this id.
         */
        val id: String get() = "$pack/$name"
    }
    /**
     * path is relative to the TTS target directory, and downloadTts requires it to match TTS_RE
     * before it writes anything.
     */
    data class RTts(val path: String, val url: String, val sha256: String, val size: Long,
                    val parts: List<String> = emptyList())

    /**
     * All the lists except base and models default to empty; only fetchAll fills errors.
     */
    data class Manifest(
        val base: List<RFile>,
        val models: List<RModel>,
        val sounds: List<RSound> = emptyList(),
        val tts: List<RTts> = emptyList(),
        // file：句级模型
        val file: List<RFile> = emptyList(),
        // pitch：音高模型
        val pitch: List<RFile> = emptyList(),
        // 合并清单时各源的错误
        val errors: List<String> = emptyList(),
        // 清单顶层的 previewSource
        val previewSource: VoicePreview.Source? = null,
    ) {
        /**
         * downloadTts uses this as its progress denominator, clamped to at least 1.
         */
        val ttsSize: Long get() = tts.sumOf { it.size }
    }

    /**
     * A non-empty error means the check failed; otherwise warnings and summary hold the result,
     * and manifestUrl always carries the resolved address so it can be shown.
     */
    data class Check(val manifestUrl: String, val error: String = "",
                     val warnings: List<String> = emptyList(), val summary: String = "")

    // GitHub 的 owner/repo 简写：owner 不含点，免得把 example.com/x 当成简写
    private val SHORT = Regex("^([A-Za-z0-9-]+)/([A-Za-z0-9_.-]+)$")

    // 清理用户粘贴的地址：去掉空白和零宽字符，全角标点换半角，修正协议头，主机名转小写，合并多余斜杠
    fun normalizeInput(input: String): String {
        /**
         * Drops every whitespace character, even inside the address, as well as zero-width
         * characters and the BOM.
         */
        val cleaned = input.filter {
            !it.isWhitespace() && it != '\u200b' && it != '\u200c' && it != '\u200d' &&
                it != '\ufeff' && it != '\u3000'
        }
        /**
         * A backslash becomes a slash as well, so a pasted Windows-style path separator turns into
         * a URL separator.
         */
        val half = mapOf('\uff1a' to ':', '\uff0f' to '/', '\u3002' to '.', '\uff0e' to '.',
            '\uff0c' to ',', '\uff1f' to '?', '\uff1d' to '=', '\uff06' to '&', '\uff03' to '#',
            '\uff05' to '%', '\uff5e' to '~', '\uff3f' to '_', '\uff0d' to '-', '\uff3c' to '/',
            '\\' to '/')
        var s = cleaned.map { half[it] ?: it }.joinToString("").trim('"', '\'', '<', '>', '(', ')', '[', ']', '`', '「', '」', '“', '”')
        /**
         * Captures the leading letters plus any run of ':' or '/' after them, so that misspelled
         * schemes can be repaired.
         */
        Regex("^([a-z]+)[:/]*", RegexOption.IGNORE_CASE).find(s)?.let { r ->
            val scheme = r.groupValues[1].lowercase()
            // rest is the separator run; it is empty when the letters run straight into the rest
            // of the address.
            val rest = r.value.substring(r.groupValues[1].length)
            // The letters must start with h, contain a t, use only h, t, p and s, and be at least
            // 3 long; exact http or https also needs a separator, so an already-correct but
            // malformed prefix like "https.example" is left alone.
            if (scheme.length >= 3 && scheme.count { it == 't' } >= 1 && scheme.first() == 'h' &&
                scheme.all { it in "htps" } &&
                (rest.isNotEmpty() || scheme != "http" && scheme != "https"))
                s = (if ('s' in scheme) "https://" else "http://") + s.substring(r.value.length)
        }
        while (Regex("^https?://https?:/*", RegexOption.IGNORE_CASE).containsMatchIn(s))
            s = Regex("^https?://", RegexOption.IGNORE_CASE).replaceFirst(s, "")
        Regex("^(https?://)([^/?#]+)(.*)$").matchEntire(s)?.let {
            s = it.groupValues[1] + it.groupValues[2].lowercase() + it.groupValues[3]
        }
        if (!s.startsWith("http://") && !s.startsWith("https://") && s.isNotEmpty() && !SHORT.matches(s))
            s = "https://" + s.trimStart('/')
        return Regex("(?<!:)/{2,}").replace(s, "/")
    }

    // 把仓库主页地址换成 models.json 的直链；已经是 .json 的原样返回
    fun manifestUrl(input: String): String {
        // An empty result means nothing was entered; check and fetch both reject it.
        val s = input.trim().trimEnd('/')
        if (s.isEmpty()) return ""
        if (s.endsWith(".json")) return s
        Regex("^(?:https?://)?(cnb\\.(?:cool|build))/(.+?)(?:\\.git)?(?:/-/tree/([^/]+))?$").matchEntire(s)?.let { r ->
            val branch = r.groupValues[3].ifEmpty { "main" }
            return "https://" + r.groupValues[1] + "/" + r.groupValues[2] + "/-/git/raw/" + branch + "/models.json"
        }
        // Drops www and a files, summary or feedback tab; "modelscope.cn/models/a/b/files"
        // resolves to ".../models/a/b/resolve/master/models.json", with master as the default
        // branch.
        Regex("^(?:https?://)?(?:www\\.)?(modelscope\\.(?:cn|ai))/models/([^/]+)/([^/]+?)(?:/(?:files|summary|feedback))?(?:/tree/([^/]+))?$")
            .matchEntire(s)?.let { r ->
                val branch = r.groupValues[4].ifEmpty { "master" }
                return "https://${r.groupValues[1]}/models/${r.groupValues[2]}/${r.groupValues[3]}/resolve/$branch/models.json"
            }
        Regex("^https?://github\\.com/([^/]+)/([^/]+?)(?:\\.git)?(?:/tree/([^/]+))?$").matchEntire(s)?.let { r ->
            val branch = r.groupValues[3].ifEmpty { "main" }
            return "https://raw.githubusercontent.com/${r.groupValues[1]}/${r.groupValues[2]}/$branch/models.json"
        }
        // Bare "owner/repo" maps to the main branch on raw.githubusercontent.com.
        SHORT.matchEntire(s)?.let { r ->
            return "https://raw.githubusercontent.com/${r.groupValues[1]}/${r.groupValues[2]}/main/models.json"
        }
        return "$s/models.json"
    }

    // 验仓库：只拉清单、解析并报告问题，不下载任何模型
    fun check(repoInput: String): Check {
        // check runs normalizeInput first, whereas fetch passes its input straight to manifestUrl.
        val mu = manifestUrl(normalizeInput(repoInput))
        if (mu.isEmpty()) return Check(mu, error = tr("还没填模型仓库地址"))
        // Rejects a scheme-less result before any network access.
        if (!mu.startsWith("http://") && !mu.startsWith("https://"))
            return Check(mu, error = tr("地址要以 http:// 或 https:// 开头"))
        val body = try {
            // The whole body is read into memory before checkText runs.
            open(mu).let { c -> c.inputStream.use { String(it.readBytes()) }.also { c.disconnect() } }
        } catch (e: Exception) {
            // Network failures, non-200 statuses and redirect loops from open all become an error
            // Check instead of an exception.
            return Check(mu, error = tr("打不开清单 {0}：{1}", mu, e.message ?: e.javaClass.simpleName))
        }
        return checkText(mu, body)
    }

    // 拿到清单原文后的解析和体检，跟网络解耦
    internal fun checkText(mu: String, text: String): Check {
        // Stripping the BOM and leading whitespace lets the first-character tests below see the
        // real content.
        val text = text.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        // A body starting with '<' is an HTML page, such as a repository web page, rather than the
        // raw file.
        if (text.startsWith("<"))
            return Check(mu, error = tr("这个地址返回的是网页，不是 models.json；请填仓库主页或清单的原始（raw）链接"))
        if (text.startsWith("version https://git-lfs"))
            return Check(mu, error = tr("models.json 是 LFS 指针，请不要用 LFS 存清单"))
        // Parsing once here separates a JSON syntax error from the missing-field error that parse
        // reports next.
        try { JSONObject(text) } catch (e: Exception) {
            return Check(mu, error = tr("models.json 不是合法的 JSON：{0}", e.message ?: ""))
        }
        // parse throws when a required key is absent, such as a model id or a file name or url.
        val m = try { parse(mu, text) } catch (e: Exception) {
            return Check(mu, error = tr("清单字段缺失或类型不对：{0}", e.message ?: ""))
        }
        // Only a manifest whose six lists are all empty is an error; a single sound entry is
        // enough to pass.
        if (m.models.size + m.sounds.size + m.base.size + m.tts.size +
            m.file.size + m.pitch.size == 0)
            return Check(mu, error = tr("清单里没有任何内容（models、sounds、base 等都为空或缺失）"))
        // 以下只是警告，不算错误
        val warns = mutableListOf<String>()
        // fetchAll keeps only the first model for each id, so a duplicate is reported but not
        // fatal.
        val dupIds = m.models.groupBy { it.id }.filterValues { it.size > 1 }.keys
        if (dupIds.isNotEmpty()) warns += tr("", dupIds.take(3).joinToString(""))
        val noFiles = m.models.filter { it.files.isEmpty() }
        if (noFiles.isNotEmpty())
            warns += tr("{0} 个音色没有 files，下不了：{1}", noFiles.size, noFiles.take(3).joinToString("") { it.id })
        // Sounds and TTS entries are not included, so their missing sha256 or size raises no
        // warning.
        val allFiles = m.models.flatMap { it.files } + m.base + m.file + m.pitch
        val noSha = allFiles.filter { it.sha256.isEmpty() }
        if (noSha.isNotEmpty())
            warns += tr("", noSha.size, noSha.take(3).joinToString("") { it.name })
        // A size of 0 disables the length check in receive and the skip-if-present test in
        // download.
        val noSize = allFiles.filter { it.size <= 0L }
        if (noSize.isNotEmpty())
            warns += tr("{0} 个文件没写 size，进度和完整性无法判断：{1}", noSize.size, noSize.take(3).joinToString("") { it.name })
        // The summary counts only voices, sounds and base files.
        val summary = tr("{0} 个音色，{1} 个素材，基础文件 {2} 个", m.models.size, m.sounds.size, m.base.size)
        return Check(mu, warnings = warns, summary = summary)
    }

    // 多个仓库一起拉：成功的合并，全部失败才抛错；音色记下自己来自哪个仓库
    fun fetchAll(inputs: List<String>): Manifest {
        val oks = ArrayList<Manifest>()
        val errs = ArrayList<String>()
        for (inp in inputs) {
            // Each input is fetched independently, so one failure never stops the others; every
            // model is stamped with the raw input string as its repo.
            runCatching { fetch(inp).let { m -> m.copy(models = m.models.map { it.copy(repo = inp) }) } }
                .onSuccess { oks += it }
                .onFailure { e ->
                    L.w("" + inp + "" + e.message)
                    // The reason is keyed by the input without its scheme, cut to 40 characters.
                    errs += inp.substringAfter("://").take(40) + "：" + (e.message ?: tr(""))
                }
        }
        // Throws only when every source failed; partial failures are returned in errors.
        if (oks.isEmpty()) throw IOException(errs.joinToString("；"))
        // Collected before deduplication, so every source's copy of a given id can supply mirrors
        // for the preview clips of the model that merge keeps first.
        val allModels = oks.flatMap { it.models }
        // 同 id 音色在各源的试听片段互为镜像
        val models = merge(oks, { it.models }, { it.id }).map { g ->
            if (g.preview.isEmpty()) g
            else g.copy(preview = g.preview.mapValues { (k, own) ->
                VoicePreview.withMirrors(own, allModels.filter { it.id == g.id }.mapNotNull { it.preview[k] })
            })
        }
        // The first previewSource supplies the text and license; each of its clips gets mirrors
        // from the same key in every other source.
        val pg = oks.mapNotNull { it.previewSource }
        val ps = pg.firstOrNull()?.let { h -> h.copy(clips = h.clips.mapValues { VoicePreview.withMirrors(it.value, pg.mapNotNull { o -> o.clips[it.key] }) }) }
        // Unlike the other lists, pitch is not deduplicated, so same-name entries from several
        // sources stay available to downloadPitch as mirrors.
        return Manifest(
            base = merge(oks, { it.base }, { it.name }),
            models = models,
            sounds = merge(oks, { it.sounds }, { it.id }),
            tts = merge(oks, { it.tts }, { it.path }),
            file = merge(oks, { it.file }, { it.name }),
            pitch = oks.flatMap { it.pitch },
            errors = errs,
            previewSource = ps,
        )
    }
    // 按 key 去重，先出现的源优先
    private fun <T, K> merge(oks: List<Manifest>, get: (Manifest) -> List<T>, key: (T) -> K): List<T> =
        oks.flatMap(get).distinctBy(key)

    // 单仓库拉清单
    fun fetch(repoInput: String): Manifest {
        // require throws IllegalArgumentException on an empty address; errors from open and parse
        // propagate to the caller.
        val mu = manifestUrl(repoInput)
        require(mu.isNotEmpty()) { tr("还没填模型仓库地址") }
        val text = open(mu).let { c -> c.inputStream.use { String(it.readBytes()) }.also { c.disconnect() } }
        return parse(mu, text)
    }

    // 解析清单；清单里的相对 url 以清单地址为基准补成绝对直链
    internal fun parse(mu: String, text: String): Manifest {
        // Uses the same leading trim as checkText, so a manifest that passes the check parses the
        // same way here.
        val text = text.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        val j = JSONObject(text)
        // A missing models array gives an empty list; id is required, and name falls back to id.
        val models = j.optJSONArray("models")?.let { ms ->
            (0 until ms.length()).map { i ->
                val m = ms.getJSONObject(i)
                val files = parseFiles(mu, m.optJSONArray("files"))
                // 未知值归 other
                val g = m.optString("gender", "").lowercase().let { if (it in setOf("female", "male", "anime")) it else "other" }
                // Clips are resolved against the manifest address in parseClips.
                val prv = parseClips(mu, m.optJSONObject("preview"))
                RModel(m.getString("id"), m.optString("name", m.getString("id")),
                    m.optString("author", ""), m.optString("desc", ""),
                    m.optString("license", ""), files, g, preview = prv)
            }
        } ?: emptyList()
        // The default name is the URL's last segment without its extension, taken before
        // resolution: "sfx/clap.ogg" gives "clap".
        val sounds = j.optJSONArray("sounds")?.let { ss ->
            (0 until ss.length()).map { i ->
                val s = ss.getJSONObject(i)
                val url = s.getString("url")
                RSound(s.optString("pack", ""), s.optString("name", url.substringAfterLast('/').substringBeforeLast('.')),
                    parseAbs(mu, url), s.optString("sha256", ""), s.optLong("size", 0))
            }
        } ?: emptyList()
        // path falls back to the name key; if both are absent, the empty path later fails TTS_RE
        // in downloadTts.
        val tts = j.optJSONArray("tts")?.let { ts ->
            (0 until ts.length()).map { i ->
                val t = ts.getJSONObject(i)
                val url = t.getString("url")
                RTts(t.optString("path", t.optString("name")), parseAbs(mu, url),
                    t.optString("sha256", ""), t.optLong("size", 0), parseParts(mu, t))
            }
        } ?: emptyList()
        // Pitch entries go through the same parser as base files, so name and url are required.
        val pitch = parseFiles(mu, j.optJSONArray("pitch"))
        // previewSource reads its clips from the same object as its text fields and is dropped
        // when no clip parses.
        val ps = j.optJSONObject("previewSource")?.let {
            VoicePreview.Source(it.optString("text", ""), it.optString("license", ""),
                it.optString("tts", ""), parseClips(mu, it))
        }?.takeIf { it.clips.isNotEmpty() }
        L.i("" + mu + "" + models.size + " 个音色，基础文件 " + (j.optJSONArray("base")?.length() ?: 0) +
            "" + sounds.size + "" + tts.size + " 个，音高模型 " + pitch.size + "" +
            models.count { it.preview.isNotEmpty() } + "")
        // base and file are parsed last, directly into the constructor.
        return Manifest(parseFiles(mu, j.optJSONArray("base")), models, sounds, tts,
            parseFiles(mu, j.optJSONArray("file")), pitch, previewSource = ps)
    }

    /**
     * Every manifest URL, including each part, is resolved through VoicePreview.resolve with the
     * manifest address as the base.
     */
    private fun parseAbs(base: String, url: String): String = VoicePreview.resolve(base, url)
    private fun parseClips(base: String, o: JSONObject?): Map<String, VoicePreview.Clip> {
        if (o == null) return emptyMap()
        // Only keys in VoicePreview.KEYS are read; a clip that clipOf returns null for is dropped.
        return VoicePreview.KEYS.mapNotNull { k ->
            val c = o.optJSONObject(k) ?: return@mapNotNull null
            VoicePreview.clipOf(base, c.optString("url", ""), c.optString("sha256", ""),
                c.optLong("size", 0), c.optDouble("duration", 0.0), c.optInt("pitch", 0))?.let { k to it }
        }.toMap()
    }
    private fun parseParts(base: String, o: JSONObject): List<String> {
        val a = o.optJSONArray("parts") ?: return emptyList()
        // Order is kept, and receive appends the parts in exactly this order.
        return (0 until a.length()).map { parseAbs(base, a.getString(it)) }
    }
    private fun parseFiles(base: String, a: JSONArray?): List<RFile> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { i ->
            val f = a.getJSONObject(i)
            val url = parseAbs(base, f.getString("url"))
            // name and url are required; sha256 defaults to empty and size to 0.
            RFile(f.getString("name"), url, f.optString("sha256", ""), f.optLong("size", 0), parseParts(base, f))
        }
    }

    // 这个音色是否至少装了一个文件
    fun installed(ctx: Context, m: RModel) = m.files.any { ModelStore.locate(ctx, it.name) != null }

    // 部分装好的音色还缺哪些文件；一个都没装时返回空
    fun missing(ctx: Context, m: RModel): List<RFile> =
        m.files.filter { ModelStore.locate(ctx, it.name) == null }.takeIf { it.size < m.files.size } ?: emptyList()

    // 下载：缺的基础依赖 + 该音色的文件。文件已在且大小、sha256 一致就跳过，否则重下
    // onlyMissing=true：音色只下本机还没有的文件
    fun download(ctx: Context, man: Manifest, m: RModel, onlyMissing: Boolean = false, progress: (Float, String) -> Unit) {
        // base 只下缺的：没装的，或装在内部目录但长度和清单不符的
        val internal = ModelStore.internalDir(ctx)
        // A base file is fetched when it is not found, or when it sits in the internal directory
        // with a length different from a positive declared size. For example, declared 100 bytes
        // but 80 on disk triggers a download; a copy found elsewhere is kept.
        val baseMissing = man.base.filter { f ->
            val l = ModelStore.locate(ctx, f.name) ?: return@filter true
            f.size > 0 && l.parentFile == internal && l.length() != f.size
        }
        // onlyMissing affects only the voice's own files; base files are always filtered as above.
        val files = baseMissing + (if (onlyMissing) m.files.filter { ModelStore.locate(ctx, it.name) == null } else m.files)
        if (onlyMissing) L.i("" + m.id + "" + files.joinToString { it.name })
        // 清单里的名字只许是裸文件名，且要在 ModelStore 认可的名字里
        files.forEach { f ->
            require(f.name == f.name.substringAfterLast('/') && (f.name in ModelStore.required ||
                f.name in ModelStore.optional ||
                ModelStore.VOICE_RE.matches(f.name))) { tr("清单里的文件名不合法：{0}", f.name) }
        }
        // Clamped to 1 so that sizes of all 0 cannot cause a division by zero.
        val total = files.sumOf { it.size }.coerceAtLeast(1L)
        var got = 0L
        // Every file is written to the internal directory, whichever directory locate found an
        // older copy in.
        val dir = ModelStore.internalDir(ctx).also { it.mkdirs() }
        files.forEach { f ->
            val dst = File(dir, f.name)
            // Skipping needs a positive declared size, so a file with no size is downloaded again
            // every time.
            if (dst.exists() && f.size > 0 && dst.length() == f.size && (f.sha256.isEmpty() || sha256(dst) == f.sha256.lowercase())) {
                got += dst.length(); progress(got.toFloat() / total, f.name); return@forEach
            }
            // 有切片就按切片顺序拼，没有就用整链
            val lead = f.parts.ifEmpty { listOf(f.url) }
            // p counts bytes of the current file; with got=50 MB, p=25 MB and total=200 MB, the
            // reported fraction is 0.375.
            receive(lead, dst, f.size, f.sha256, progress = { p -> progress(((got + p).toFloat() / total).coerceAtMost(1f), f.name) })
            // Advances by the actual length on disk, which receive has already checked against a
            // positive size.
            got += dst.length()
            // 下完删掉外部目录里的同名旧文件
            File(ModelStore.externalDir(ctx), f.name).delete()
            L.i("仓库下载完成 " + f.name + " " + dst.length() / 1048576L + "")
        }
        // The final call reports 1 with an empty name to mark completion.
        progress(1f, "")
    }

    // 句级模型：把仓库的 file 字段当成一个音色装机
    fun downloadFileModel(ctx: Context, man: Manifest, progress: (Float, String) -> Unit) {
        require(man.file.isNotEmpty()) { tr("仓库里没有句级模型") }
        // Wraps the file list in a model with id "file", so download's filename checks and
        // base-file handling apply here too.
        download(ctx, man, RModel("file", tr(""), "", "", "", man.file), false, progress)
    }

    // TTS 包：清单里的 TTS 文件全下进 dst
    fun downloadTts(man: Manifest, dst: File, progress: (Float, String) -> Unit) {
        require(man.tts.isNotEmpty()) { tr("仓库里没有 TTS 模型") }
        // Every path is validated before any write, so one bad entry aborts the whole package
        // before anything is downloaded.
        man.tts.forEach { f -> require(TTS_RE.matches(f.path)) { tr("清单里的 TTS 路径不合法：{0}", f.path) } }
        val total = man.ttsSize.coerceAtLeast(1L)
        var got = 0L
        man.tts.forEach { f ->
            val d = File(dst, f.path)
            // Creates subdirectories such as ref/ that TTS_RE permits.
            d.parentFile?.mkdirs()
            if (d.exists() && f.size > 0 && d.length() == f.size && (f.sha256.isEmpty() || sha256(d) == f.sha256.lowercase())) {
                got += d.length(); progress(got.toFloat() / total, f.path); return@forEach
            }
            val lead = f.parts.ifEmpty { listOf(f.url) }
            // Progress follows the same got-plus-current formula as download.
            receive(lead, d, f.size, f.sha256, progress = { p -> progress(((got + p).toFloat() / total).coerceAtMost(1f), f.path) })
            got += d.length()
            L.i("" + f.path + " " + d.length() / 1048576L + "")
        }
        progress(1f, "")
    }

    // 音效下载：先下到 cacheDir 临时文件，校验后交给 SoundBoard 导入，用完删掉
    fun downloadSound(ctx: Context, s: RSound): SoundBoard.Sound {
        val tmp = File(ctx.cacheDir, "sfx_" + System.currentTimeMillis() + "." + s.url.substringAfterLast('.').take(5))
        // The hash is updated while streaming, so no second pass over the file is needed.
        val md = java.security.MessageDigest.getInstance("SHA-256")
        open(s.url).let { c -> try { c.inputStream.use { inp ->
            tmp.outputStream().use { out ->
                val b = ByteArray(65536); var t = 0L; var n: Int
                while (inp.read(b).also { n = it } >= 0) {
                    out.write(b, 0, n); md.update(b, 0, n); t += n
                    // 200 shl 20 is 209,715,200 bytes; the download aborts as soon as that is
                    // exceeded.
                    if (t > 200L shl 20) throw IOException(tr(""))
                }
            }
        } } finally { c.disconnect() } }
        try {
            // 拿到的可能是 LFS 指针而不是文件本体
            checkLfs(tmp)
            // Lowercase hex, which is compared against the manifest value after lowercasing it.
            val sha = md.digest().joinToString("") { "%02x".format(it) }
            if (s.sha256.isNotEmpty() && sha != s.sha256.lowercase()) throw IOException(tr("", s.name))
            // A .mim3 file goes to importMim3 and only its first result is returned; anything else
            // goes to importFile under the sound's pack and name.
            return if (tmp.name.endsWith(".mim3", ignoreCase = true))
                SoundBoard.importMim3(ctx, tmp, s.name).first()
            else SoundBoard.importFile(ctx, tmp, s.pack, s.name)
        } finally { tmp.delete() }
    }

    // 直链下载单文件：每个地址当一个镜像依次试
    fun downloadDirect(mirrors: List<String>, dst: File, sha256: String, size: Long, progress: (Float) -> Unit) =
        downloadMirrors(mirrors.map { listOf(it) }, dst, sha256, size, hint = true, progress)

    // 下载指定名字的音高模型；sha256 和 size 与第一条一致的同名条目都当镜像用
    fun downloadPitch(man: Manifest, name: String, dst: File, progress: (Float) -> Unit): Boolean {
        // Only entries with a sha256 count; with none, the function returns false without touching
        // dst.
        val cands = man.pitch.filter { it.name == name && it.sha256.isNotEmpty() }
        val f = cands.firstOrNull() ?: return false
        // An entry is a mirror only if both its hash and its size equal the first entry's; each
        // mirror is its parts list or its single url.
        val sources = cands.filter { it.sha256.equals(f.sha256, ignoreCase = true) && it.size == f.size }
            .map { it.parts.ifEmpty { listOf(it.url) } }
        // distinct drops identical source lists so the same URL set is not tried twice.
        downloadMirrors(sources.distinct(), dst, f.sha256, f.size, progress = progress)
        return true
    }

    // 下载试听片段
    fun downloadPreview(c: VoicePreview.Clip, dst: File) {
        // hint is false and progress is discarded, so preview downloads report nothing.
        downloadMirrors(c.sources.map { listOf(it) }, dst, c.sha256, c.size, false) {}
    }

    // 多镜像下载：已有且校验一致就跳过，否则按顺序试每个镜像，全失败时汇总报错
    private fun downloadMirrors(sources: List<List<String>>, dst: File, sha256: String,
                                size: Long, hint: Boolean = true, progress: (Float) -> Unit) {
        // An existing file is kept only when both its length and its hash match.
        if (dst.isFile && dst.length() == size && this.sha256(dst) == sha256.lowercase()) {
            progress(1f); return
        }
        dst.parentFile?.mkdirs()
        val errs = ArrayList<String>()
        // Each source is a list of parts; a failure in any part abandons that source and moves on
        // to the next.
        for (ls in sources) {
            try {
                // receive reports bytes, which are converted to a fraction of size clamped to 1.
                receive(ls, dst, size, sha256, hint) { progress((it.toFloat() / size.coerceAtLeast(1L)).coerceAtMost(1f)) }
            } catch (e: Throwable) {
                val r = e.message ?: e.javaClass.simpleName ?: "?"
                L.w("直链下载失败 " + dst.name + "" + ls.first() + "" + r)
                errs += ls.first().substringAfter("://").substringBefore('/') + "：" + r
                continue
            }
            L.i("直链下载完成 " + dst.name + " " + dst.length() / 1048576L + "" + ls.first() + "")
            progress(1f); return
        }
        // Reached only when every source failed; the message joins one host and reason per source.
        throw IOException(errs.joinToString("；"))
    }

    // 把 urls 依次接着写进同一个文件（分片合并），原子落盘；
    // 每个分片遇到瞬时网络错误可从分片起点重试一次，最后核对长度和 sha256
    fun receive(urls: List<String>, dst: File, size: Long, expectedSha: String, hint: Boolean = true,
                progress: (Long) -> Unit) {
        // Every URL's body is appended to one RandomAccessFile, so parts must be listed in file
        // order.
        require(urls.isNotEmpty())
        // The length and hash checks at the end run inside this block on tmp, so their exceptions
        // propagate out of it.
        writeAtomic(dst.absoluteFile) { tmp ->
            RandomAccessFile(tmp, "rw").use { raf ->
                val buf = ByteArray(65536)
                // Shared across parts and retries, it throttles progress calls to one every 200
                // ms.
                var lastTick = 0L
                for (u in urls) {
                    // Marks where this part began, so a retry can truncate back to it without
                    // losing earlier parts.
                    val start = raf.filePointer
                    // Each part gets at most one retry.
                    var retried = false
                    while (true) {
                        try {
                            val c = open(u)
                            try {
                                c.inputStream.buffered().use { inp ->
                                    // 先偷看开头，LFS 指针直接报错
                                    val magic = "version https://git-lfs".toByteArray()
                                    // mark and reset on the buffered stream rewind after the peek,
                                    // so the peeked bytes are still written to the file.
                                    inp.mark(magic.size)
                                    val head = ByteArray(magic.size)
                                    // A body shorter than the marker ends in EOFException, which
                                    // is ignored; the partly filled head then fails the
                                    // comparison.
                                    try { DataInputStream(inp).readFully(head) } catch (_: EOFException) {}
                                    inp.reset()
                                    if (head.contentEquals(magic))
                                        throw IOException(tr("{0} 下到的是 LFS 指针，仓库里这个对象还没上传", dst.name))
                                    while (true) {
                                        val n = inp.read(buf)
                                        if (n < 0) break
                                        raf.write(buf, 0, n)
                                        if (hint) DownloadNetHint.bytes(n.toLong())
                                        val now = System.nanoTime()
                                        if (now - lastTick >= 200_000_000L) { progress(raf.filePointer); lastTick = now }
                                    }
                                    // Applies only when there is no content encoding and the
                                    // server sent a length; receiving 900 of 1000 bytes throws
                                    // EOFException, which counts as transient.
                                    val len = c.contentLengthLong
                                    if (c.contentEncoding == null && len >= 0L && raf.filePointer - start != len)
                                        throw EOFException("模型分片提前结束")
                                }
                            } catch (e: Throwable) {
                                // Disconnects on any failure before rethrowing, so the outer catch
                                // sees the original exception.
                                c.disconnect(); throw e
                            }
                            c.disconnect()
                            break
                        } catch (e: IOException) {
                            // Socket errors, timeouts, short reads and ProtocolException
                            // end-of-stream errors count as transient; HTTP status errors from
                            // open do not, so they are never retried.
                            val transient = e is SocketException || e is SocketTimeoutException || e is EOFException ||
                                e is ProtocolException && (e.message ?: "").contains("end of stream", ignoreCase = true)
                            // An interrupted thread is never retried, so cancellation stops
                            // promptly.
                            if (retried || !transient || Thread.currentThread().isInterrupted) throw e
                            if (hint) DownloadNetHint.retry(e)
                            // Truncates to the start of the part and seeks there, discarding its
                            // bytes; progress is rolled back to match.
                            raf.setLength(start)
                            raf.seek(start)
                            progress(start)
                            L.w("" + dst.name + "" + start + "" + e.javaClass.simpleName)
                            retried = true
                        }
                    }
                }
            }
            // An empty file always fails; the length is compared only when a positive size was
            // declared.
            if (tmp.length() == 0L || size > 0L && tmp.length() != size)
                throw IOException(tr("{0} 下载不完整（文件长度不符），请重新下载", dst.name))
            if (expectedSha.isNotEmpty() && !sha256(tmp).equals(expectedSha, ignoreCase = true))
                throw IOException(tr("", dst.name))
        }
    }

    // 手动跟随重定向（最多 6 次），只接受 200
    private fun open(url: String): HttpURLConnection {
        // Only the first URL is ASCII-encoded; Location targets are resolved with URL(u, af)
        // without it.
        var u = ascii(url)
        // The sixth response must be a 200, so at most five redirects are followed.
        repeat(6) {
            val c = u.openConnection() as HttpURLConnection
            c.connectTimeout = 15000
            c.readTimeout = 30000
            // Manual handling also follows redirects that switch between http and https, which
            // HttpURLConnection does not follow by itself.
            c.instanceFollowRedirects = false
            c.setRequestProperty("User-Agent", "")
            // If reading the status fails, the connection is disconnected before the exception
            // propagates.
            val code = try { c.responseCode } catch (e: IOException) { c.disconnect(); throw e }
            if (code in 300..399) {
                val af = c.getHeaderField("Location") ?: throw IOException(tr("重定向无地址"))
                c.disconnect()
                // A relative Location is resolved against the current URL.
                u = URL(u, af)
            } else if (code != 200) {
                c.disconnect()
                // Any status other than 200, such as 206 or 404, is an error.
                throw IOException("HTTP " + code + "：" + u)
            } else return c
        }
        throw IOException(tr("重定向次数过多"))
    }

    // 把路径里的非 ASCII 字符转成百分号编码；查询串里已有的 %XX（如签名链接）保持原样，不再编码成 %25XX
    private fun ascii(url: String): URL {
        val u = URL(url)
        // '+' is protected as %2B first, so URLDecoder does not turn it into a space; the URI
        // constructor then re-encodes the decoded path.
        val path = URLDecoder.decode(u.path.replace("+", "%2B"), "UTF-8")
        // URI escapes '%' as %25, and the replace undoes it, so "sig=a%2Fb" stays as it is;
        // toASCIIString of a query-only URI includes the leading '?'.
        val query = u.query?.let { URI(null, null, null, -1, null, it, null).toASCIIString().replace("%25", "%") } ?: ""
        // The fragment is dropped from the rebuilt URL.
        return URL(URI(u.protocol, u.userInfo, u.host, u.port, path, null, null).toASCIIString() + query)
    }

    // 小于 1KB 且以 LFS 版本行开头的文件是 LFS 指针，不是本体
    private fun checkLfs(f: File) {
        val len = f.length()
        // Only files of 1 to 1024 bytes are read as text; any larger file is assumed to be real
        // content.
        if (len in 1L..1024L && f.readText().startsWith("version https://git-lfs"))
            throw IOException(tr("{0} 在仓库里是 LFS 指针，raw 地址拿不到本体；请把这个文件放到 Release 附件，清单里写绝对地址", f.name))
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { inp ->
            val b = ByteArray(65536)
            while (true) {
                val n = inp.read(b)
                if (n < 0) break
                md.update(b, 0, n)
            }
        }
        // Produces two lowercase hex digits per byte; all callers lowercase, or compare ignoring
        // case, before matching.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
