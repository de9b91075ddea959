/*
 * Hashes environment strings, settings and each model's name, path, size and modification time
 * into a SHA-256 hex key, and stores a calibrated profile as a small pipe-separated text file
 * named by that key under an rvc-profiles subdirectory. read returns null when the file is
 * missing, empty, over 256 bytes or malformed. write saves the encoded profile through
 * writeAtomic, progress is built on a sibling ".pending" file, and forget deletes both files. Each
 * method that takes a key rejects any key that is not 64 lowercase hex characters.
 */
package com.ixvirel.calredor

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import calredor.core.CpuPolicy

object RvcProfileCache {
    fun key(
        environment: List<String>,
        models: Map<String, File>,
        settings: String,
    ): String {
        val parts = buildList {
            add("rvc-calibration-v3")
            addAll(environment)
            add(settings)
            // Sorting by name means the order of the models map does not change the key.
            models.toSortedMap().forEach { (name, file) ->
                add(name)
                add(file.absolutePath)
                // Size and modification time are hashed, so editing a model file yields a new key.
                add(file.length().toString())
                add(file.lastModified().toString())
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        for (part in parts) {
            val bytes = part.toByteArray(Charsets.UTF_8)
            // The length prefix keeps part boundaries unambiguous: "ab","c" hashes "2:ab1:c",
            // unlike "1:a2:bc" for "a","bc".
            digest.update(bytes.size.toString().toByteArray(Charsets.US_ASCII))
            digest.update(':'.code.toByte())
            digest.update(bytes)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun file(dir: File, key: String, suffix: String = "txt"): File {
        // This holds for any 32-byte digest rendered by key(), and it keeps separators out of the
        // file name.
        require(key.length == 64 && key.all { it in '0'..'9' || it in 'a'..'f' })
        return File(File(dir, "rvc-profiles"), "$key.$suffix")
    }

    fun read(dir: File, key: String): RvcProfile? {
        // The key is validated outside runCatching, so a malformed key throws.
        val candidate = file(dir, key)
        return runCatching {
        if (!candidate.isFile || candidate.length() !in 1..256) return@runCatching null
        val parts = candidate.readText().split('|')
        if (parts.size !in 7..8) return@runCatching null
        val base = RvcProfile(
            parts[0],
            parts[1].toInt(),
            parts[2],
            parts[3].toInt(),
            parts[4].toInt(),
            parts[5].toBooleanStrict(),
            CpuPolicy.valueOf(parts[6]),
        )
        // An absent or non-numeric eighth field keeps the seven-field profile.
        val hold = parts.getOrNull(7)?.toIntOrNull() ?: return@runCatching base
        runCatching { base.copy(startupHoldMs = hold) }.getOrElse { base }
        }.getOrNull()
    }

    fun progress(
        dir: File,
        key: String,
        pitch: Float,
        log: (String) -> Unit,
    ): RvcTrialProgress = RvcTrialProgress(file(dir, key, "pending"), pitch, log)

    fun write(dir: File, key: String, p: RvcProfile) {
        val target = file(dir, key)
        target.writeAtomic { it.writeText(p.encode()) }
    }

    fun forget(dir: File, key: String) {
        Files.deleteIfExists(file(dir, key).toPath())
        Files.deleteIfExists(file(dir, key, "pending").toPath())
    }
}
