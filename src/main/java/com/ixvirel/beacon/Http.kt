/*
 * Makes blocking HttpURLConnection calls. open sets the method, 15 s connect and read timeouts,
 * and the client-key and Accept headers. request or multipart then writes the body, and read
 * collects the status, UTF-8 body and ETag before finally disconnects. HTTP error statuses come
 * back as a Resp rather than an exception.
 */
package com.ixvirel.beacon

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** 同步 HTTP（只在 beacon 线程调用）。clientKey 放请求头 X-Client-Key。 */
internal object Http {
    class Resp(val code: Int, val body: String, val etag: String?)

    private const val TIMEOUT_MS = 15_000

    fun request(url: String, method: String, clientKey: String, body: String? = null, etag: String? = null): Resp {
        val c = open(url, method, clientKey)
        try {
            // 带 ETag 即条件请求，未变时服务端回 304
            etag?.let { c.setRequestProperty("If-None-Match", it) }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            return read(c)
        } finally { c.disconnect() }
    }

    /** multipart/form-data：fields 为文本字段，files 为 (文件名, 流提供者)，字段名均为 file。 */
    fun multipart(url: String, clientKey: String, fields: Map<String, String>,
                  files: List<Pair<String, () -> InputStream>>): Resp {
        val boundary = "----beacon" + UUID.randomUUID().toString().replace("-", "")
        val c = open(url, "POST", clientKey)
        try {
            c.doOutput = true
            // Chunked streaming sends the parts as they are written, so whole files are not
            // buffered in memory to compute a Content-Length.
            c.setChunkedStreamingMode(64 * 1024)
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            c.outputStream.use { out ->
                fun line(s: String) = out.write((s + "\r\n").toByteArray(Charsets.UTF_8))
                for ((k, v) in fields) {
                    line("--$boundary")
                    line("Content-Disposition: form-data; name=\"$k\"")
                    line("")
                    line(v)
                }
                for ((name, open) in files) {
                    line("--$boundary")
                    // Quotes are stripped so a file name cannot end the filename parameter early.
                    // The field name is always file.
                    line("Content-Disposition: form-data; name=\"file\"; filename=\"${name.replace("\"", "")}\"")
                    line("Content-Type: application/octet-stream")
                    line("")
                    // Each provider is called only when its part is written, in list order, and
                    // the stream it returns is closed right after copying.
                    open().use { it.copyTo(out) }
                    // Ends the file content with CRLF, so the next boundary line starts on a fresh
                    // line.
                    line("")
                }
                line("--$boundary--")
            }
            return read(c)
        } finally { c.disconnect() }
    }

    private fun open(url: String, method: String, clientKey: String) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("X-Client-Key", clientKey)
            setRequestProperty("Accept", "application/json")
        }

    private fun read(c: HttpURLConnection): Resp {
        val code = c.responseCode
        // 4xx/5xx 的正文在 errorStream 里；304 没有正文
        val body = (if (code >= 400) c.errorStream else runCatching { c.inputStream }.getOrNull())
            ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
        return Resp(code, body, c.getHeaderField("ETag"))
    }
}
