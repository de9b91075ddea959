package com.ixvirel.calredor.repo

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Pitch-shifted preview clips per voice, downloaded verbatim and cached
 * (size + sha256-verified, deleted on any mismatch).
 *
 * A null voice id stands for the bundled source; its clips are cached in the
 * reserved `.source/` dir.
 */
object VoicePreview {
    /** A preview clip pinned by `size` + `sha256`. */
    data class Clip(
        val url: String,
        val sha256: String,
        val size: Long,
        val duration: Double = 0.0,
        val pitch: Int = 0,
        /**
         * Alternative URLs for the same bytes. Every clip is pinned by `size` +
         * `sha256`, so any source is exactly as trustworthy as the primary.
         */
        val mirrors: List<String> = emptyList(),
    ) {
        /**
         * The primary always comes first; duplicates keep only their first position.
         */
        val sources: List<String> get() = (listOf(url) + mirrors).distinct()
    }

    /** Source text, license and TTS info together with its clips by key. */
    data class Source(
        val text: String = "",
        val license: String = "",
        val tts: String = "",
        val clips: Map<String, Clip> = emptyMap(),
    )

    /** Canonical preview keys. */
    const val MALE = "male"
    const val FEMALE = "female"
    val KEYS = listOf(MALE, FEMALE)

    /** The reserved cache dir for the null id (bundled source) entry. */
    const val SOURCE_DIR = ".source"

    /** Absolute URL: absolute stays, relative resolves against the manifest. */
    fun resolve(manifestUrl: String, raw: String): String =
        if (raw.startsWith("http")) raw
        else java.net.URL(java.net.URL(manifestUrl), raw).toString()

    private val HEX64 = Regex("^[0-9a-fA-F]{64}$")

    /**
     * Build a [Clip] from raw index fields, or null when it cannot be pinned/
     * resolved.
     */
    fun clipOf(
        manifestUrl: String,
        rawUrl: String?,
        sha256: String?,
        size: Long,
        duration: Double,
        pitch: Int,
    ): Clip? {
        val u = rawUrl?.trim().orEmpty()
        val h = sha256?.trim().orEmpty()
        // A clip needs a non-blank URL, exactly 64 hex chars of hash and a positive size, or it
        // cannot be pinned.
        if (u.isEmpty() || !HEX64.matches(h) || size <= 0) return null
        // A malformed URL yields null instead of throwing.
        val resolved = runCatching { resolve(manifestUrl, u) }.getOrNull() ?: return null
        return Clip(
            resolved,
            h.lowercase(),
            size,
            if (duration.isFinite() && duration > 0) duration else 0.0,
            pitch,
        )
    }

    /**
     * Fold the URLs of every clip in [all] that matches [primary] by sha256 +
     * size into [primary]'s mirrors.
     */
    fun withMirrors(primary: Clip, all: List<Clip>): Clip {
        val twins = all.filter {
            it.sha256.equals(primary.sha256, true) && it.size == primary.size
        }
        val fromClip = twins.flatMap { listOf(it.url) + it.mirrors }
        // The primary URL is excluded so it is never listed twice: existing mirrors come first,
        // then twin URLs, in order.
        val merged = (primary.mirrors + fromClip)
            .filter { it != primary.url }
            .distinct()
        return primary.copy(mirrors = merged)
    }

    /** Filesystem-safe voice id. */
    fun safeId(id: String): String {
        // Leading dots are trimmed, so no voice dir can be ".", ".." or the reserved ".source".
        // For example, "../x" becomes ".._x" and then "_x", and an id made only of dots or left
        // empty becomes "_".
        val s = id.replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.')
        return s.ifEmpty { "_" }
    }

    fun cacheFile(root: File, voiceId: String?, key: String): File {
        // Only "male" and "female" pass, so cache names are limited to male.m4a and female.m4a.
        require(key in KEYS) { "bad preview key $key" }
        val dir = if (voiceId == null) SOURCE_DIR else safeId(voiceId)
        return File(File(root, dir), "$key.m4a")
    }

    /** Identity of a preview across voices; null id = the bundled source. */
    fun token(voiceId: String?, key: String): String = "${voiceId ?: SOURCE_DIR}/$key"

    /** Lowercase-hex sha256 of [f]. */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(65536)
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The cheap length check runs first, so a wrong-sized file is rejected without hashing.
     */
    fun cacheHit(f: File, c: Clip): Boolean =
        f.isFile && f.length() == c.size && sha256(f).equals(c.sha256, true)

    /**
     * Download-then-verify: [download] writes [dst] from the clip's sources,
     * then a whole-file size + sha256 check decides. On any failure (download
     * error or checksum mismatch) [dst] is deleted and the exception is
     * rethrown. Returns true when a cached file was reused.
     */
    fun ensure(dst: File, c: Clip, download: (List<String>, File) -> Unit): Boolean {
        // A verified file is reused as is; nothing is deleted on a hit.
        if (cacheHit(dst, c)) return true
        // Anything non-verified at the final name is discarded before downloading.
        dst.delete()
        dst.parentFile?.mkdirs()
        try {
            download(c.sources, dst)
            // Throwing here routes a mismatch through the same catch, so a bad file never stays at
            // the final name.
            if (!cacheHit(dst, c)) throw IOException("preview checksum mismatch: ${dst.name}")
            return false
        } catch (e: Throwable) {
            dst.delete()
            throw e
        }
    }

    /** Signed pitch text: "+1" / "0" / "-2". */
    fun pitchText(p: Int): String = if (p > 0) "+$p" else p.toString()

    /** Fraction for a draggable playback bar; 0 when duration is unknown. */
    fun progress(posMs: Int, durMs: Int): Float =
        if (durMs <= 0) 0f else (posMs.toFloat() / durMs).coerceIn(0f, 1f)

    /**
     * The saved key when it is available, else male, else female, else null.
     */
    fun pickKey(saved: String?, available: Set<String>): String? = when {
        saved != null && saved in available -> saved
        MALE in available -> MALE
        FEMALE in available -> FEMALE
        else -> null
    }
}
