package com.ixvirel.calredor.link

import java.io.File

/** JNI 原语：chdir / getcwd。 */
object TsProc {

  /** 调原生 chdir 切换 CWD，返回原生调用的结果。 */
  @JvmStatic external fun chdir(path: String): Int

  /** 读当前 CWD。 */
  @JvmStatic external fun getcwd(): String

  /**
   * 最近一次 :ts 启动后 stderr 日志里的最后一条 panic/fatal 行，附 tailscale.com 源位置
   * （"panic: …（x.go:N）"）。无崩溃行或日志缺失返回 null；出错也返回 null，绝不抛。
   */
  fun lastPanic(filesDir: File): String? = try {
    val logFile = File(filesDir, "logs/tailscale-stderr.log")
    if (!logFile.exists()) null else {
      val raw = logFile.readText()
      // Only the last 65536 characters are scanned, so a start marker before that is missed.
      val tail = raw.substring(kotlin.math.max(0, raw.length - 65536))
      val seg = tail.substringAfterLast("===== :ts 进程启动")
      val lines = seg.lines()
      val start = lines.indexOfLast { it.startsWith("panic: ") || it.startsWith("fatal error: ") }
      if (start < 0) null else {
        val head = lines[start].trim()
        val src = lines.drop(start + 1).firstOrNull { it.trim().startsWith("tailscale.com") && it.contains(".go:") }
        // Example: "tailscale.com/net/y.go:42 +0x1c" becomes "y.go:42".
        val loc = src?.trim()?.substringBefore(" +")?.substringAfterLast('/')
        if (loc != null) "$head（$loc）" else head
      }
    }
  } catch (_: Throwable) { null }
}
