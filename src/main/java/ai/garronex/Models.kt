package ai.garronex

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Throws if k is missing or not a Number; fractions are truncated.
 */
private fun Map<String, Any?>.num(k: String): Long = (this[k] as Number).toLong()

/**
 * A named set of loaded models, each read from its own file and checked against the
 * sha256 in the manifest the native library carries.
 *
 * [load] fetches what the cache lacks. Where the files are comes from [Garronex.configure]:
 * `modelBaseUrl` sets where they are pulled from, `dir` and `assets` give them and no
 * pull runs.
 *
 * A set that owns its models closes them in [close]; one that does not leaves them open.
 */
public class Models internal constructor(
    private val loaded: Map<String, Model>,
    private val owned: Boolean = true
) : AutoCloseable {

    /** The names of the models in this set. */
    public val names: Set<String> get() = loaded.keys

    public operator fun contains(name: String): Boolean = name in loaded

    /** The native pointer of the model under [name], or 0 when this set lacks it. */
    internal fun ptr(name: String): Long = loaded[name]?.ptr ?: 0L

    /** The loaded model under [name]; fails on a name this set lacks. */
    internal fun model(name: String): Model = loaded.getValue(name)

    /**
     * Runs [block] holding every model's monitor, taken in name order so that two threads
     * never lock them in opposite orders.
     */
    internal fun <T> pinned(block: () -> T): T =
        hold(loaded.values.sortedBy { it.name }, 0, block)

    /**
     * Nests one synchronized block per model and runs block inside the innermost, so it sees every
     * monitor held; an empty set runs block with no lock taken.
     */
    private fun <T> hold(ms: List<Model>, i: Int, block: () -> T): T =
        if (i == ms.size) block() else synchronized(ms[i]) { hold(ms, i + 1, block) }

    /**
     * Fails on any of [names] this set lacks, naming the missing ones and the load call
     * that would give them.
     */
    internal fun need(vararg names: String) {
        val missing = names.filter { it !in loaded }
        // The message quotes every requested name, for example `cue not loaded:
        // Models.load(context, listOf("focus", "cue"))`.
        require(missing.isEmpty()) {
            "${missing.joinToString()} not loaded: Models.load(context, listOf(${names.joinToString { "\"$it\"" }}))"
        }
    }

    override fun close() {
        if (owned) for (m in loaded.values) m.close()   // a set that does not own its models leaves them open
    }

    override fun toString(): String = "Models(${loaded.keys.joinToString()})"

    public companion object {

        /** The manifest the native library carries: the models' names, files, hashes and sizes. Parsed once. */
        @JvmStatic
        public val MANIFEST: Map<String, Any?> by lazy { obj(Json.parse(Garronex.info.str("manifest"))) }

        /** The models this library knows, as the manifest names them. */
        @JvmStatic
        public val NAMES: List<String> by lazy { obj(MANIFEST["models"]).keys.toList() }

        /** The manifest's entry for [name]; a name this library does not know fails here, with the names that it does. */
        private fun spec(name: String): Map<String, Any?> =
            obj(MANIFEST["models"])[name]?.let { obj(it) }
                ?: throw IllegalArgumentException("no model named \"$name\": ${NAMES.joinToString()}")

        /** Where the files live by default: garronex/, under the app's no-backup storage. */
        @JvmStatic
        public fun cacheDir(context: Context): File = File(context.noBackupFilesDir, "garronex")

        /** Returns [data] when its sha256 is the manifest's for [name]; fails otherwise. */
        internal fun checked(name: String, data: ByteArray): ByteArray {
            val s = spec(name)
            // Lowercase hex, two characters per byte, 64 in all. A byte of -1 formats as "ff", so
            // the manifest's hash must be lowercase to compare equal.
            val got = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
            if (got != s.str("sha256")) throw GarronexException("models.hash",
                "${s.str("name")}: sha256 $got, expected ${s.str("sha256")} (a truncated download, or the file of another version)")
            return data
        }

        /** Where [name] is fetched from: under [base] when one is set, else the manifest's revision on Hugging Face. */
        private fun url(name: String, base: String?): String {
            val s = spec(name)
            // A trailing slash on the base is dropped, so "x/" and "x" give the same URL.
            base?.let { return "${it.trimEnd('/')}/${s.str("file")}" }
            // Without a revision in the manifest there is no default location, and the file must
            // come from a base URL, a directory or the assets.
            val rev = s["revision"] as String? ?: throw GarronexException("models.fetch",
                "${s.str("name")}: not on Hugging Face in this version, set modelBaseUrl, dir or assets (Garronex.configure)")
            return "https://huggingface.co/${MANIFEST.str("org")}/${s.str("name")}/resolve/$rev/${s.str("file")}"
        }

        /**
         * Downloads [url], reporting progress as [before] plus the bytes read so far, out of
         * [total]. An I/O failure becomes an GarronexException naming the model.
         */
        private fun download(url: String, name: String, before: Long, total: Long,
                             onProgress: ((Progress) -> Unit)?): ByteArray {
            return try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30_000                // a dead connection fails, it does not hang
                    readTimeout = 60_000
                }
                try {
                    // Any status outside 2xx fails before the body is read.
                    if (conn.responseCode !in 200..299)
                        throw GarronexException("models.fetch", "HTTP ${conn.responseCode}: $url")
                    // Presized to the manifest's byte count so the buffer need not grow while
                    // reading.
                    val sink = ByteArrayOutputStream(spec(name).num("bytes").toInt())
                    val buf = ByteArray(65536)
                    conn.inputStream.use { input ->
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            sink.write(buf, 0, n)
                            onProgress?.invoke(Progress(before + sink.size(), total))
                        }
                    }
                    sink.toByteArray()
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                // Timeouts surface here too, since socket timeouts are IOExceptions.
                throw GarronexException("models.fetch", "${spec(name).str("name")}: ${e.message}")
            }
        }

        /**
         * Fetch the files the cache does not have yet - plus the timbre model when focus is
         * asked for - and report where each landed. A file is written to a temporary beside
         * its place and moved in only after its hash matched the manifest's.
         */
        @JvmStatic
        @JvmOverloads
        public fun fetch(names: Collection<String>, cache: File,
                         download: Boolean = true,
                         onProgress: ((Progress) -> Unit)? = null): Map<String, File> =
            fetchOnly(withTimbre(names), cache, download, onProgress)

        internal fun fetchOnly(names: Collection<String>, cache: File, download: Boolean,
                               onProgress: ((Progress) -> Unit)?): Map<String, File> {
            val base = Garronex.config.modelBaseUrl
            // Only files not yet in the cache count toward the total, sized by the manifest. For
            // example, a missing file of 300 bytes and another of 700 give a total of 1000, and
            // progress runs from 0 to 1000 across both downloads.
            val total = names.filter { !path(cache, it).exists() }.sumOf { spec(it).num("bytes") }
            var got = 0L
            return names.associateWith { name ->
                val s = spec(name)
                path(cache, name).also { file ->
                    if (!file.exists()) {
                        if (!download) throw GarronexException(
                            "models.fetch", "${s.str("name")}: not in the cache $cache, fetch it first")
                        val bytes = checked(name, download(url(name, base), name, got, total, onProgress))
                        // Advances by the bytes actually received, so the next file's progress
                        // starts where this one ended.
                        got += bytes.size
                        file.parentFile!!.mkdirs()
                        // Never under the real name: an interrupted write leaves a temp the
                        // next fetch ignores, not a wrong file the next load reads.
                        val part = File.createTempFile(s.str("file"), ".part", file.parentFile)
                        try {
                            // Synced before the rename so the bytes are on storage before the real
                            // name points at them.
                            part.outputStream().use { it.write(bytes); it.fd.sync() }
                            // A failed rename still counts as done when the file is already there
                            // under its name; only a rename that leaves nothing in place fails.
                            if (!part.renameTo(file) && !file.exists())
                                throw GarronexException("models.fetch", "${s.str("name")}: cannot write $file")
                        } finally {
                            // After a successful rename this finds nothing to delete. After a
                            // failed write or rename it removes the partial file.
                            part.delete()   // the temporary never stays behind
                        }
                    }
                }
            }
        }

        /** Where [name] lives in [cache]: one directory per hash - a stale version can never satisfy a newer manifest. */
        private fun path(cache: File, name: String): File = File(File(cache, spec(name).str("sha256")), spec(name).str("file"))

        /** True when every file for [names] - and the timbre model, like fetch - is already in [cache]. */
        @JvmStatic
        public fun cached(names: Collection<String>, cache: File): Boolean =
            withTimbre(names).all { path(cache, it).exists() }

        /**
         * Loads the named models, plus the timbre model when focus is named, each from the
         * first source that has it:
         * - [files]: what the caller gives by hand, by model name, a File or a ByteArray;
         * - [dir]: each model's file, by its manifest name, from this directory;
         * - [cache]: fetch what is missing, then read it.
         *
         * Every file's hash is verified on the way in.
         */
        @JvmStatic
        @JvmOverloads
        public fun load(
            names: Collection<String>,
            cache: File? = null,
            dir: File? = null,
            files: Map<String, Any> = emptyMap(),
            download: Boolean = true,
            onProgress: ((Progress) -> Unit)? = null
        ): Models = loadOnly(withTimbre(names), cache, dir, files, download, onProgress)

        internal fun loadOnly(names: Collection<String>, cache: File?, dir: File?, files: Map<String, Any?>,
                              download: Boolean, onProgress: ((Progress) -> Unit)?): Models {
            val loaded = LinkedHashMap<String, Model>()
            try {
                // A repeated name is loaded once, and the map keeps the order of first mention.
                for (name in names.distinct()) {
                    // Sources are tried in a fixed order: the caller's files entry, then dir, then
                    // the cache. A dir set for one name is used for every name not in files.
                    val data = when (val given = files[name]) {
                        is ByteArray -> given
                        is File -> given.readBytes()
                        null -> when {
                            dir != null -> File(dir, spec(name).str("file")).readBytes()
                            cache != null -> fromCache(name, cache, download, onProgress)
                            else -> throw IllegalArgumentException(
                                "$name: no file, folder or cache given")
                        }
                        else -> throw IllegalArgumentException(
                            "$name: a File or a ByteArray")
                    }
                    // Bytes from the cache were verified in fromCache; every other byte is
                    // hashed here.
                    loaded[name] = Model(name, if (files[name] != null || dir != null || cache == null) checked(name, data) else data)
                }
            } catch (e: Throwable) {
                // Catches everything, cancellation included, so each model created so far is
                // closed before the failure propagates.
                for (m in loaded.values) m.close()   // a half-loaded set must not leak its maps
                throw e
            }
            return Models(loaded, owned = true)   // this call created and owns every model it read
        }

        /**
         * One model's bytes from the cache, fetched as needed. A file whose hash does not
         * match is deleted and fetched once more when downloads are allowed; a second
         * mismatch fails.
         */
        private fun fromCache(name: String, cache: File, download: Boolean,
                              onProgress: ((Progress) -> Unit)?): ByteArray {
            // fetchOnly hashes only what it downloads. A file already in the cache is read as it
            // is, hence the check below.
            val file = fetchOnly(listOf(name), cache, download, onProgress).getValue(name)
            return try {
                checked(name, file.readBytes())
            } catch (e: GarronexException) {
                // Deleting the file makes the next fetchOnly see it as missing and download it
                // again. That download is hashed before it is written, and a second mismatch
                // propagates from this block.
                if (!download) throw e                       // without downloads there is nothing to replace it with
                file.delete()
                checked(name, fetchOnly(listOf(name), cache, true, onProgress).getValue(name).readBytes())
            }
        }

        /**
         * The Android load, on the IO dispatcher, from what [Garronex.configure] set: the
         * configured models as given, the rest from the assets or the directory when one is
         * set, else fetched into [cacheDir].
         */
        @JvmStatic
        public suspend fun load(context: Context,
                                names: Collection<String> = listOf("focus", "cue"),
                                onProgress: ((Progress) -> Unit)? = null): Models =
            withContext(Dispatchers.IO) {
                // The application context is used so the caller's context is not held through the
                // IO work.
                val ctx = context.applicationContext
                configured(ctx, withTimbre(names), onProgress)
            }

        /** Whether [name] needs no pull: configured as a model, or a directory or assets are set. */
        private fun given(name: String): Boolean {
            val cfg = Garronex.config
            return name in cfg.models || cfg.dir != null || cfg.assets != null
        }

        /** The miss every configured path raises the same way: what is missing, and where it was looked for. */
        private fun missing(name: String, where: String) =
            GarronexException("models.fetch", "${spec(name).str("name")}: no ${spec(name).str("file")} in $where")

        /** Reads one model's file out of the app's assets with [read]; a missing or unreadable file fails naming the folder. */
        private fun <T> asset(context: Context, folder: String, name: String, read: (InputStream) -> T): T = try {
            context.assets.open("$folder/${spec(name).str("file")}").use(read)
        } catch (e: IOException) {
            throw missing(name, "the assets' $folder")
        }

        /** One model's file in [dir]; an absent one fails here, naming the directory. */
        private fun inDir(dir: File, name: String): File =
            File(dir, spec(name).str("file")).takeIf { it.exists() } ?: throw missing(name, dir.path)

        /** The Android load from the configuration; what it does not give is fetched into [cacheDir]. */
        internal fun configured(context: Context, names: Collection<String>,
                                onProgress: ((Progress) -> Unit)?): Models {
            val cfg = Garronex.config
            // Assets and directory files are resolved eagerly, so a missing one fails before any
            // model is loaded.
            val lent = names.filter { it !in cfg.models }          // a configured model is already in
                .mapNotNull { name ->
                    when {
                        cfg.assets != null -> name to asset(context, cfg.assets, name) { it.readBytes() }  // read whole: it outlives this call
                        cfg.dir != null -> name to inDir(cfg.dir, name)
                        else -> null                               // settled by fetch: cache, or the error
                    }
                }
            // dir is passed as null so that configured models and lent files both go through files
            // and are hashed in loadOnly. Names in neither fall through to the cache. The keys of
            // lent exclude cfg.models, so the sum overwrites nothing.
            return loadOnly(names, cacheDir(context), null, cfg.models + lent,
                            download = true, onProgress)
        }

        /** The names [configured] would fetch over the network. */
        internal fun remote(context: Context, names: Collection<String>): List<String> {
            val cfg = Garronex.config
            // An asset or file path that is wrong fails here, naming where it was looked.
            names.filter { it !in cfg.models }.forEach { name ->
                if (cfg.assets != null) asset(context, cfg.assets, name) {}
                else cfg.dir?.let { inDir(it, name) }
            }
            // When a directory or assets are set, given is true for every name and this returns an
            // empty list.
            return names.filter { !given(it) }
        }

        /** Ready without the network: every name configured, readable from the assets or the directory, or already in the cache. */
        internal fun local(context: Context, names: Collection<String>): Boolean {
            val cfg = Garronex.config
            // An empty list is ready. With assets set, their readability alone decides, and
            // neither the directory nor the cache is consulted. With a directory set, the cache is
            // not consulted either.
            return names.isEmpty() || names.all { name ->
                name in cfg.models
                    || (cfg.assets?.let { runCatching { asset(context, it, name) {} }.isSuccess }
                        ?: cfg.dir?.let { File(it, spec(name).str("file")).exists() } ?: path(cacheDir(context), name).exists())
            }
        }

        /** [names] without repeats, plus the timbre model when focus is among them. */
        internal fun withTimbre(names: Collection<String>): List<String> {
            val set = names.distinct()
            // distinct keeps the first occurrence of each name, and timbre goes last when added.
            // For example, ["focus", "cue", "focus"] becomes ["focus", "cue", "timbre"].
            return if ("focus" in set && "timbre" !in set) set + "timbre" else set
        }

    }
}
