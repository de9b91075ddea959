package com.ixvirel.calredor

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

/**
 * One lock object per absolute target path; entries are never removed.
 */
private val atomicLocks = ConcurrentHashMap<String, Any>()
private val sweptDirs = ConcurrentHashMap.newKeySet<String>()

fun writeAtomic(target: File, write: (File) -> Unit) {
    val path = target.absoluteFile.toPath()
    val dir = path.parent
    Files.createDirectories(dir)
    sweepAtomicLeftovers(dir.toFile())
    // Writers to the same target share one ".part" name, so they must be serialized within the
    // process.
    synchronized(atomicLocks.computeIfAbsent(path.toString()) { Any() }) {
        val part = path.resolveSibling("${path.fileName}.part")
        Files.deleteIfExists(part); Files.createFile(part)
        try {
            write(part.toFile())
            // Readers see the whole old file or the whole new one. After a successful move the
            // delete below does nothing.
            Files.move(part, path, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(part) }
    }
}

/** 扩展写法：`file.writeAtomic { tmp -> … }`，同上。 */
@JvmName("writeAtomicTo")
fun File.writeAtomic(write: (File) -> Unit) = writeAtomic(this, write)

// Removes stale writeAtomic temp files (<target>.part) older than ten minutes, once per directory.
fun sweepAtomicLeftovers(dir: File): Int {
    if (!sweptDirs.add(dir.absolutePath)) return 0
    // 600,000 ms is ten minutes. Newer temp files are kept, since they may still be in use.
    val counted = System.currentTimeMillis() - 600_000L
    val deleted = listOf(dir, File(dir, ".ortcache")).sumOf { root ->
        root.listFiles()?.count {
            // The delete is checked last, so only matching files are removed and only successful
            // deletes are counted.
            it.isFile && it.name.endsWith(".part") &&
                it.lastModified() < counted && it.delete()
        } ?: 0
    }
    // A logging failure must not fail the write that triggered the sweep.
    if (deleted > 0) runCatching {
        L.i("清理原子写遗留临时文件 ${deleted} 个（${dir.name}）")
    }
    return deleted
}
