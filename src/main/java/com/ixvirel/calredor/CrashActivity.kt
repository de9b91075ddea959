/*
 * Shows a crash notice screen built from CrashGuard's pending record and latest report, and offers
 * three ways to go on. onCreate reads both values once and builds a scrolling Compose column whose
 * buttons call safeOnce, proceed or share. Both ways forward clear the pending record before
 * MainActivity starts. safeOnce also sets a one-shot safe-mode request and then kills the process.
 * share hands the report file to other apps through a FileProvider URI with read permission
 * granted.
 */
package com.ixvirel.calredor

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import java.io.File

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 崩溃提示页：上次启动没撑过稳定窗口时由 MainActivity 转来（[CrashGuard.onLaunch] 为 true）。
 * 展示 CrashGuard 记下的待回报（pending）与最近一份报告，可选：下次以安全模式启动、继续启动、分享报告。
 */
class CrashActivity : ComponentActivity() {
    companion object {
        fun open(activity: Activity, kind: String) {
            activity.startActivity(Intent(activity, CrashActivity::class.java).putExtra("kind", kind))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pending = CrashGuard.pending(this)
        val report = CrashGuard.lastReport(this)
        setContent {
            MiuixTheme {
                Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(12.dp)) {
                    SmallTitle(tr("上次启动异常退出"))
                    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        // When pending has autoSafe set to true, its streak fills the placeholder;
                        // for example, streak 3 gives a "3 times" message. A null pending or a
                        // false autoSafe gives the generic text.
                        Text(
                            if (pending?.optBoolean("autoSafe") == true)
                                tr("已连续 {0} 次启动崩溃，本次将以安全模式启动。", pending.optInt("streak"))
                            else tr("App 上次启动后很快退出了（崩溃或被系统结束）。可以继续启动，或下次以安全模式启动：不加载插件与实验功能、不自动连接。"),
                            modifier = Modifier.padding(16.dp),
                        )
                        // report is a pair of a file name and a list of location lines, each
                        // printed on its own line under the name.
                        report?.let { (name, places) ->
                            Text(tr("报告：{0}", name) + "\n" + places.joinToString("\n"), modifier = Modifier.padding(16.dp))
                        }
                    }
                    TextButton(text = tr("下次以安全模式启动"), onClick = { safeOnce() }, modifier = Modifier.fillMaxWidth())
                    TextButton(text = tr("继续启动"), onClick = { proceed() }, modifier = Modifier.fillMaxWidth())
                    // Sharing is offered only when a report exists, and share uses the report's
                    // file name.
                    if (report != null) {
                        TextButton(text = tr("分享报告"), onClick = { share(report.first) }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }

    /** 设「仅下次启动安全模式」旗后重启进程：安全模式只在进程首次判定时生效。 */
    private fun safeOnce() {
        // The flag is written before proceed starts MainActivity. The process is then killed, so
        // the next start runs in a fresh process that reads the flag when it first decides on safe
        // mode.
        CrashGuard.requestSafeOnce(this)
        CrashGuard.clearPending(this)
        L.i("用户选择下次以安全模式启动")
        proceed()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun proceed() {
        CrashGuard.clearPending(this)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun share(name: String) = runCatching {
        val f = File(CrashGuard.dir(this), name)
        // The authority is the package name plus ".crash" and must match a declared FileProvider.
        // getUriForFile throws for files outside that provider's paths, and the throw is logged
        // below.
        val uri = FileProvider.getUriForFile(this, "$packageName.crash", f)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // clipData carries the same URI so that the read grant also reaches the app picked in the
        // chooser.
        send.clipData = ClipData.newRawUri(name, uri)
        startActivity(Intent.createChooser(send, tr("分享崩溃报告")))
    }.onFailure { L.w("分享崩溃报告失败 ${it.message}") }
}
