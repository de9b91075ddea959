/*
 * Sends user feedback: invoking the job gathers screenshot URIs, may add a zip of recent logs
 * sized to the attachment budget the screenshots leave, and passes text, contact, device
 * properties and files to BeaconHub.sendFeedback. Progress text goes through the shared stage
 * state. The send callback resets busy and stage, then either clears the form or shows a mapped
 * error through toast. packLogs builds the zip in the cache directory, deleting earlier packages,
 * and fills it newest file first until the budget runs out.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import com.ixvirel.calredor.BeaconHub
import com.ixvirel.calredor.CrashGuard
import com.ixvirel.calredor.L
import com.ixvirel.calredor.tr
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 点提交后的异步上传流程：收集截图、按预算可选打包日志、附带设备信息发送反馈，
 * 结果回调里更新提示并在成功时清空表单。
 */
internal class FeedbackSubmitJob(
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
    private val shots: MutableState<List<Shot>>,
    private val withLog: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val stage: MutableState<String>,
    private val ctx: Context,
    private val toast: (String) -> Unit,
    private val speakerMode: Boolean,
    private val liveTier: Int,
) {
    /** 读截图 → 打包日志（可选）→ 发送。 */
    suspend operator fun invoke() {
        val attachments = ArrayList<Any>()
        shots.value.forEach { attachments.add(it.uri) }
        if (withLog.value) {
            // 日志预算：至多 8MB，且与截图合计不超过 12MB
            val shotBytes = shots.value.sumOf { it.size }
            // Example: 5 MB of screenshots leave min(8 MB, 7 MB) = 7 MB. Screenshots of 11.98 MB
            // leave about 20 KB, which is below the 64 KB floor, so no log is packed; over 12 MB
            // the budget goes negative and the log is also skipped.
            val budget = minOf(8L * 1024 * 1024, 12L * 1024 * 1024 - shotBytes)
            if (budget < 64 * 1024) L.w("反馈：截图已占满附件额度，不附带日志")
            else {
                stage.value = tr("正在打包日志…")
                // A packing failure only logs a warning, and the feedback is still sent with the
                // screenshots alone.
                runCatching { withContext(Dispatchers.IO) { packLogs(ctx, budget) } }
                    .onSuccess { attachments.add(it) }
                    .onFailure { L.w("反馈：打包日志失败 ${it.message}") }
            }
        }
        stage.value = tr("正在上传…")
        val deviceProps = linkedMapOf<String, Any>(
            "app" to "2.1.4-alpha.2", "vc" to 194,
            "android" to Build.VERSION.RELEASE, "brand" to Build.MANUFACTURER,
            "abi" to (Build.SUPPORTED_ABIS.firstOrNull() ?: ""),
            "lang" to Locale.getDefault().toLanguageTag(),
            "shizuku" to !speakerMode, "tier" to liveTier,
        )
        BeaconHub.sendFeedback(
            content = content.value.trim(),
            contact = contact.value.trim().ifBlank { null },
            meta = deviceProps,
            files = attachments,
            cb = { ok, err -> onSubmitResult(ok, err) },
        )
    }

    /** 回报上传结果 + 成功时清空表单。 */
    private fun onSubmitResult(ok: Boolean, err: String?) {
        busy.value = false
        stage.value = ""
        if (ok) {
            toast(tr("反馈已提交，感谢！"))
            BeaconHub.event("feedback", mapOf("log" to withLog.value, "shots" to shots.value.size))
            content.value = ""; contact.value = ""
            // withLog is reset to true, so the next form starts with logs included.
            shots.value = emptyList(); withLog.value = true
        } else {
            // "network" gets localized text and null becomes an unknown-error message; any other
            // error string is shown as is.
            val msg = when (err) {
                "network" -> tr("网络错误")
                null -> tr("未知错误")
                else -> err
            }
            toast(tr("提交失败：{0}", msg))
        }
    }
}

/** 反馈附带的一张截图：uri 与字节数（算附件额度用）。 */
internal data class Shot(val uri: Uri, val size: Long)

/**
 * 打包反馈日志：files/logs 与崩溃报告按新到旧放进 zip，总量不超过 [budgetBytes]；
 * 放不下整份的那一份只取末尾（最近的行）。zip 放 cache/feedback，旧包先清掉。
 */
internal fun packLogs(ctx: Context, budgetBytes: Long): File {
    val app = ctx.applicationContext
    val outDir = File(app.cacheDir, "feedback").apply { mkdirs() }
    /**
     * Clearing the folder first means cache/feedback only ever holds the newest package.
     */
    outDir.listFiles()?.forEach { it.delete() }
    val zip = File(outDir, "logs-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".zip")
    val files = File(app.filesDir, "logs").listFiles().orEmpty().map { "logs" to it } +
        CrashGuard.dir(app).listFiles().orEmpty().filter { it.name.startsWith("crash-") }.map { "crash" to it }
    // 每个条目留 4KB 给 zip 头和压缩不动的余量
    var left = budgetBytes
    ZipOutputStream(zip.outputStream()).use { z ->
        for ((sub, f) in files.filter { it.second.isFile }.sortedByDescending { it.second.lastModified() }) {
            // Each entry also reserves 4096 bytes of the budget. Example: with 8 MB left and a 10
            // MB newest file, take = 8 MB − 4 KB and left drops to 0. The next take is then
            // negative, so the loop stops.
            val take = minOf(f.length(), left - 4096)
            if (take <= 0) break
            z.putNextEntry(ZipEntry("$sub/${f.name}"))
            RandomAccessFile(f, "r").use { r ->
                r.seek(f.length() - take)
                // take never exceeds 8 MB − 4 KB, so toInt cannot overflow; the slice is held in
                // memory whole before it is written.
                val b = ByteArray(take.toInt()); r.readFully(b); z.write(b)
            }
            z.closeEntry()
            left -= take + 4096
        }
    }
    return zip
}
