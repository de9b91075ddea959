/*
 * Creates a directory if it is absent and reports why creation failed. extOrInternal builds on
 * that check to fall back from an external directory to an internal one, and it logs each failure
 * along the way.
 */
package com.ixvirel.calredor

import java.io.File
import java.nio.file.Files

/**
 * 模型目录建不出来时改用内部目录，并把"为啥建不出来"如实报出。
 */
object Dirs {

    /**
     * 建不出 → 原因串；已是目录或建出来了 → null。
     * createDirectories 之后还 isDirectory() 复核一次。
     */
    fun mkdirsWhy(dir: File): String? {
        if (dir.isDirectory) return null
        try {
            Files.createDirectories(dir.toPath())  // 幂等；父目录一并建好才能建子目录
            return if (dir.isDirectory) null else "createDirectories 未报错但目录仍不存在"
        } catch (e: Throwable) {
            // Existence is checked again here, so an exception thrown after the directory already
            // appeared still counts as success.
            return if (dir.isDirectory) null else "${e::class.java.simpleName}: ${e.message}"
        }
    }

    /**
     * 外部目录能用 → 原样；建不出 → 记一行原因并改用内部目录。
     * 内部目录也建不出时再记一行原因，但仍返回内部目录。
     */
    fun extOrInternal(
        ext: File, internal: File, what: String,
        log: (String) -> Unit = { L.w(it) },
    ): File {
        // A null reason means ext is usable, so nothing is logged.
        val reason = mkdirsWhy(ext) ?: return ext
        log("$what：外部目录 ${ext.path} 建不出（$reason），改用内部目录 ${internal.path}")
        mkdirsWhy(internal)?.let { log("$what：内部目录 ${internal.path} 也建不出（$it）") }
        return internal
    }
}
