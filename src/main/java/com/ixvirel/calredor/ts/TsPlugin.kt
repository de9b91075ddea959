/*
 * Fetches a JSON manifest that maps platform ids to one native library each, downloads the
 * matching library into a subdirectory named after the manifest version, checks its byte count and
 * SHA-256, records it in installed.json and loads it. ensure is the usual entry: it returns an
 * already loaded node, or reads installed.json, fetches the manifest, installs only when the
 * recorded version or hash differs, then calls load. The only shared state is bridge/loadedPath,
 * which load sets once per process; after that, ensure and load with the same file return that
 * node.
 */
package com.ixvirel.calredor.ts

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Manifest-driven, download-on-first-use Tailscale plugin.
 *
 * Downloads ONE per-platform native library listed in the manifest, verifies it
 * (size + SHA-256), installs it under the given directory, and loads it.
 */
object TsPlugin {

    /** ABI this core speaks. */
    const val ABI = 1

    val DEFAULT_MANIFEST_URLS = listOf("https://releases.example/ts-plugin-v0.1.0/manifest.json")

    /** One platform's artifact, as listed in the published manifest. */
    data class Asset(
        val platform: String,
        val file: String,
        val urls: List<String>,
        val sha256: String,
        val size: Long,
    )

    /**
     * assets is keyed by the same strings platformId returns, so forThisDevice is a plain map
     * lookup.
     */
    data class Manifest(
        val version: String,
        val abi: Int,
        val tailscale: String,
        val assets: Map<String, Asset>,
    ) {
        /** This device's artifact, or null if no build targets it. */
        fun forThisDevice(): Asset? = platformId()?.let { assets[it] }
    }

    /** A verified on-disk install. */
    data class Installed(val version: String, val platform: String, val sha256: String, val file: File)

    // The "platform id" — the manifest key.
    //   android-arm64-v8a, windows-x64
    fun platformId(): String? {
        /**
         * When set, this value is used verbatim as the key, even if no manifest lists it.
         */
        System.getProperty("calredor.ts.platform")?.let { return it } // explicit override
        val vm = (System.getProperty("java.vm.name").orEmpty() +
            System.getProperty("java.vendor").orEmpty())
        val android = vm.contains("Dalvik", true) || vm.contains("Android", true)
        val arch = System.getProperty("os.arch").orEmpty().lowercase()
        val os = System.getProperty("os.name").orEmpty().lowercase()
        /**
         * Examples: os.name "Windows 11" with os.arch "amd64" gives "windows-x64"; an Android VM
         * reporting "aarch64" gives "android-arm64-v8a"; desktop Linux and 32-bit Windows fall
         * through to null.
         */
        return when {
            android && (arch == "aarch64" || arch == "arm64") -> "android-arm64-v8a"
            os.startsWith("windows") && (arch == "amd64" || arch == "x86_64") -> "windows-x64"
            else -> null
        }
    }

    /**
     * The on-disk name comes from the platform id, not from Asset.file.
     */
    private fun libName(platform: String) =
        if (platform.startsWith("windows")) "calredor_tailscale.dll" else "libmicmask_tailscale.so"

    // ── Manifest ──────────────────────────────────────────────────────────────
    fun parseManifest(js: String): Manifest {
        val o = JSONObject(js)
        val p = o.getJSONObject("platforms")
        // Every key under "platforms" becomes an Asset; a missing file, sha256, size or url field
        // throws and fails the whole parse.
        val assets = buildMap<String, Asset> {
            for (k in p.keys()) {
                val e = p.getJSONObject(k)
                // Sources, in priority order: `urls`, else the single `url`.
                val urls = e.optJSONArray("urls")?.let { a -> List(a.length()) { a.getString(it) } }
                    ?: listOf(e.getString("url"))
                // Lower-casing lets the hash compare equal to sha256(), which emits lowercase hex.
                put(k, Asset(k, e.getString("file"), urls, e.getString("sha256").lowercase(), e.getLong("size")))
            }
        }
        return Manifest(o.getString("version"), o.getInt("abi"), o.optString("tailscale"), assets)
    }

    /** Fetch + parse the manifest, trying [urls] in order. */
    fun fetchManifest(urls: List<String>): Manifest {
        var last: Exception? = null
        for (u in urls) {
            try {
                // Caps http(s) bodies at 1 MiB (1 shl 20); any exception, including a parse error,
                // moves on to the next URL.
                return parseManifest(String(httpGet(u, 1 shl 20), Charsets.UTF_8))
            } catch (e: Exception) {
                last = e
            }
        }
        // With an empty list, last stays null and this throws at once.
        throw IOException("manifest unavailable: ${last?.message}", last)
    }

    // ── Install state ────────────────────────────────────────────────────────
    fun installed(dir: File): Installed? = runCatching {
        // Any failure here (no file, bad JSON, missing key) becomes null via runCatching, which
        // ensure treats as nothing installed.
        val s = JSONObject(File(dir, "installed.json").readText())
        val f = File(dir, s.getString("path"))
        // Non-local return: a record whose library file is gone also counts as not installed.
        if (!f.isFile) return null
        Installed(s.getString("version"), s.getString("platform"), s.getString("sha256"), f)
    }.getOrNull()

    /**
     * Download → verify → install. Verifies size and SHA-256 before replacing anything.
     * Old versions are removed only after the new one is committed.
     */
    fun install(
        dir: File,
        m: Manifest,
        a: Asset,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
        keepGoing: () -> Boolean = { true },
    ): Installed {
        // Checked before any disk change, so a mismatched manifest leaves the current install
        // untouched.
        if (m.abi != ABI) throw IOException("plugin ABI ${m.abi} != app ABI $ABI; update the app")
        val vdir = File(dir, m.version).apply { mkdirs() }
        val target = File(vdir, libName(a.platform))

        // The cheap length test runs first so a wrong-sized file is rejected without hashing; a
        // match only rewrites installed.json.
        if (target.isFile && target.length() == a.size && sha256(target) == a.sha256) {
            return record(dir, m, a, target) // already installed
        }

        // Downloads land in a .part sibling so target is only replaced by a file that passed both
        // checks.
        val part = File(vdir, target.name + ".part")
        var lastErr: Exception? = null
        for (url in a.urls) { // ordered: first source preferred, others as fallback
            try {
                part.delete()
                download(url, part, a.size, progress, keepGoing)
                if (part.length() != a.size) throw IOException("size ${part.length()} != ${a.size}")
                val got = sha256(part)
                if (got != a.sha256) throw IOException("sha256 mismatch: $got")
                // File.renameTo does not replace an existing destination on every platform, so the
                // old file goes first.
                target.delete()
                if (!part.renameTo(target)) throw IOException("rename failed")
                target.setReadOnly()
                // Runs only after the rename succeeded; keeps the new version directory, state/
                // and plain files such as installed.json.
                dir.listFiles()?.forEach { if (it.isDirectory && it.name != m.version && it.name != "state") it.deleteRecursively() }
                return record(dir, m, a, target)
            } catch (e: InterruptedException) {
                part.delete(); throw e
            } catch (e: Exception) {
                lastErr = e // try next URL
            }
        }
        part.delete()
        throw IOException("download failed: ${lastErr?.message}", lastErr)
    }

    /**
     * path is stored relative to dir, e.g. "0.1.0/calredor_tailscale.dll", which installed()
     * resolves with File(dir, path).
     */
    private fun record(dir: File, m: Manifest, a: Asset, f: File): Installed {
        File(dir, "installed.json").writeText(
            JSONObject().put("version", m.version).put("platform", a.platform)
                .put("sha256", a.sha256).put("path", f.relativeTo(dir).path)
                .put("tailscale", m.tailscale).toString()
        )
        return Installed(m.version, a.platform, a.sha256, f)
    }

    // ── Load (one native context per process) ────────────────────────────────
    @Volatile private var bridge: TsNode? = null
    @Volatile private var loadedPath: String? = null

    /**
     * Synchronized so two threads cannot both pass the null check and load the library twice.
     */
    @Synchronized fun load(inst: Installed, verify: Boolean = true): TsNode {
        val path = inst.file.absolutePath
        bridge?.let {
            // A process keeps the first library it loaded, so a newer install takes effect only
            // after restart.
            if (loadedPath != path) throw IllegalStateException("another plugin version is loaded; restart the app")
            return it
        }
        // Rehashes the whole file on first load; verify=false skips this.
        if (verify && sha256(inst.file) != inst.sha256) throw IOException("installed plugin is corrupted; reinstall")
        System.load(path)
        val v = TsNative.abiVersion()
        if (v != ABI) throw IOException("plugin ABI $v != app ABI $ABI")
        // bridge is set only after the ABI check passes, so loadedOrNull stays null when it fails.
        loadedPath = path
        return NativeTsNode().also { bridge = it }
    }

    /** The loaded bridge if the plugin is active, else null (does not load). */
    fun loadedOrNull(): TsNode? = bridge

    /**
     * Download-on-first-use: return the already-loaded node, or fetch manifest →
     * install if needed → verify → load. Does network work.
     */
    fun ensure(
        dir: File,
        manifestUrls: List<String> = DEFAULT_MANIFEST_URLS,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): TsNode {
        // Lock-free fast path; @Volatile makes a node set by load on another thread visible here.
        bridge?.let { return it }
        val inst = installed(dir)
        // fetchManifest wraps every failure in IOException, so any unreachable or malformed
        // manifest reaches this fallback, which still needs an earlier install.
        val m = try {
            fetchManifest(manifestUrls)
        } catch (e: IOException) {
            // Manifest unreachable: fall back to what's already installed (offline-ok).
            return load(inst ?: throw e)
        }
        val a = m.forThisDevice() ?: throw IOException(
            "no Tailscale plugin build for ${platformId() ?: (System.getProperty("os.name") + "/" + System.getProperty("os.arch"))}"
        )
        val cur = inst ?: run {
            return load(install(dir, m, a, progress)) // fresh install -> load
        }
        // Reinstalls when either version or published hash changed, so a republished build under
        // the same version is picked up.
        val ready = if (cur.version != m.version || cur.sha256 != a.sha256) install(dir, m, a, progress) else cur
        return load(ready) // verified load (hashes on disk)
    }

    /** Remove downloaded plugins (optionally keeping `state/`). */
    fun uninstall(dir: File, keepState: Boolean = true) {
        // With keepState=false everything under dir goes, including installed.json and state/.
        dir.listFiles()?.forEach { if (!keepState || it.name != "state") it.deleteRecursively() }
    }

    // ── helpers ──────────────────────────────────────────────────────────────
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Streams in 64 KiB chunks so large libraries are not read into memory at once.
        f.inputStream().use { s -> val b = ByteArray(1 shl 16); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun open(u: String): HttpURLConnection {
        var url = URI(u).toURL()
        // Up to six requests, the original plus at most five redirects; a sixth 3xx ends the loop
        // at the throw below.
        repeat(6) {
            val c = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false
                setRequestProperty("User-Agent", "CalreDor-TsPlugin")
            }
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location") ?: throw IOException("redirect without Location")
                c.disconnect()
                // Resolving against the current URL handles relative Location headers such as
                // "/files/x".
                val next = url.toURI().resolve(loc).toURL()
                // An https to http hop is refused; http to https is allowed.
                if (url.protocol.equals("https", true) && !next.protocol.equals("https", true)) {
                    throw IOException("refusing redirect from https to ${next.protocol}")
                }
                url = next
                // Acts as continue: the next iteration requests the new url.
                return@repeat
            }
            if (code != 200) { c.disconnect(); throw IOException("HTTP $code for $url") }
            return c
        }
        throw IOException("too many redirects")
    }

    private fun httpGet(u: String, max: Int): ByteArray {
        // file: URLs bypass open and the size cap.
        if (u.startsWith("file:")) return File(URI(u)).readBytes() // local manifest
        val c = open(u)
        try {
            c.inputStream.use { s ->
                val out = ByteArrayOutputStream()
                val b = ByteArray(8192)
                // The size test follows the write, so up to max plus one buffer may be held before
                // the error.
                while (true) { val n = s.read(b); if (n < 0) break; out.write(b, 0, n); if (out.size() > max) throw IOException("response too large") }
                return out.toByteArray()
            }
        } finally { c.disconnect() }
    }

    private fun download(u: String, to: File, expected: Long, progress: (Long, Long) -> Unit, keepGoing: () -> Boolean) {
        // Local copies report progress once and skip the size guard; install's length and hash
        // checks still apply.
        if (u.startsWith("file:")) {
            val src = File(URI(u))
            src.copyTo(to, overwrite = true)
            progress(to.length(), expected)
            return
        }
        val c = open(u)
        try {
            c.inputStream.use { input ->
                FileOutputStream(to).use { out ->
                    val b = ByteArray(1 shl 16); var done = 0L
                    while (true) {
                        // Polled before every read, so cancellation takes effect within one chunk.
                        if (!keepGoing()) throw IOException("cancelled")
                        val n = input.read(b); if (n < 0) break
                        out.write(b, 0, n); done += n
                        // Stops an oversize response early instead of writing it all before
                        // install's length check rejects it.
                        if (done > expected) throw IOException("larger than manifest size")
                        progress(done, expected)
                    }
                }
            }
        } finally { c.disconnect() }
    }
}
