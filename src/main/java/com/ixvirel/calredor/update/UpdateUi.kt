/*
 * Renders the app's update UI: a dialog that follows Updater's dialog, state and forced flows, and
 * a settings page for choosing how downloads are fetched. The dialog picks a release from the
 * current state, or from the forced release when the state carries none. It then shows the notes
 * and one row of actions for downloading, downloaded, or not-yet-downloaded and failed states.
 * Each button hands its work to Updater, and the new state flows back in. MirrorPage copies
 * Updater's stored mode and mirror list into local state and writes every edit back at once. It
 * also runs a speed test over all sources and lists the results.
 */
package com.ixvirel.calredor.update

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixvirel.calredor.tr
import com.ixvirel.calredor.ui2.BeaconSlotLink
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.WindowDropdownPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * 更新弹对话：宣布新版/下载进度/失败重试/就绪安装。
 *
 * [liveOn] 原样传给底部的 [BeaconSlotLink]。
 */
@Composable
fun UpdateDialog(liveOn: Boolean = false) {
    val ctx = LocalContext.current
    val show by Updater.dialog.collectAsState()
    val state by Updater.state.collectAsState()
    // Every Updater flow is collected here, so any change to the dialog flag, state or forced
    // release recomposes the dialog.
    val forced by Updater.forced.collectAsState()
    val r = when (val st = state) {
        is Updater.State.Newer -> st.r
        is Updater.State.Downloading -> st.r
        is Updater.State.Downloaded -> st.r
        else -> forced   // 其他状态下退回强制更新要求的版本
    }

    // 下载前在 Android 13+ 申请通知权限；无论是否授权，回调里都开始下载。
    val notifPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> if (r != null) Updater.download(ctx, r) }
    // On API 33+ without notification permission, this only launches the permission request. The
    // launcher callback then downloads whether or not permission was granted, using the dialog's r
    // rather than rel. The only caller passes r, so both are the same release.
    fun requestDownload(rel: Updater.Release) {
        // Below API 33 there is no runtime notification permission to ask for, so the download
        // starts directly.
        val needPost = Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        if (needPost) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            Updater.download(ctx, rel)
        }
    }
    // The launcher is registered above this return, so it stays in composition while the dialog is
    // hidden. A non-null forced release keeps the dialog up even after the flag is set false. For
    // example, with show=false, state not carrying a release and forced=X, r is X and the dialog
    // is shown.
    if (r == null || (!show && forced == null)) return
    // When force is true, dismiss does nothing, and the later, background, skip and footer link
    // elements are all left out.
    val force = r.forces()   // 强制更新：不能关闭，也没有「稍后」
    // Dismissing only clears Updater.dialog. It cancels nothing, so a download in progress is not
    // touched by it.
    val dismiss: () -> Unit = { if (!force) Updater.dialog.value = false }
    val subtitle = if (force) tr("当前版本已停止支持，需要更新后才能继续使用")
                   else tr("当前 v{0}", "2.1.4-alpha.2")
    // show is fixed to true because visibility is already decided by the early return above.
    WindowDialog(
        title = tr("发现新版本 {0}", r.tag),
        summary = subtitle,
        show = true,
        onDismissRequest = dismiss,
    ) {
        Column {
            // 更新日志：限高 320dp，可滚动
            if (r.notes.isNotBlank()) {
                // Long notes scroll inside a box capped at 320dp, so the action buttons stay
                // reachable.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                ) { Notes(r.notes) }
                Spacer(Modifier.height(12.dp))
            }
            when (val st = state) {
                is Updater.State.Downloading -> {
                    // A total of 0 gives 0f instead of dividing by zero. For example, 5 MB
                    // received of 20 MB gives 0.25.
                    LinearProgressIndicator(
                        progress = if (st.total > 0) st.got.toFloat() / st.total else 0f,
                    )
                    Spacer(Modifier.height(6.dp))
                    // 进度文字：已收/总量 · 速度 · 来源；还没收到字节时只显示来源
                    val prog = if (st.got == 0L) st.source
                        else "${mb(st.got)} / ${mb(st.total)} · ${speed(st.bps)} · ${st.source}"
                    // For example, got=3145728, total=10485760 and bps=524288 give "3.0 MB / 10.0
                    // MB · 512 KB/s · " followed by the source.
                    Text(prog, fontSize = 12.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                    Spacer(Modifier.height(12.dp))
                    // 取消下载 / 转入后台；强制更新不给「后台」
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel goes through Updater. The background button only hides the
                        // dialog.
                        TextButton(tr("取消下载"), { Updater.cancelDownload(ctx) }, Modifier.weight(1f))
                        if (!force) {
                            TextButton(tr("后台下载"), dismiss, Modifier.weight(1f))
                        }
                    }
                }
                is Updater.State.Downloaded -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Install passes the file carried by the Downloaded state.
                        if (!force) TextButton(tr("稍后"), dismiss, Modifier.weight(1f))
                        TextButton(tr("安装"), { Updater.install(ctx, st.file) },
                                   Modifier.weight(1f), colors = ButtonDefaults.textButtonColorsPrimary())
                    }
                }
                // 还没下 / 下载失败
                else -> Column {
                    // This branch covers Fail and every other state without a download, including
                    // the case where r came from forced.
                    if (st is Updater.State.Fail) {
                        Text(tr("下载失败：{0}", st.msg), fontSize = 12.sp,
                             color = MiuixTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // 强制更新不给「跳过此版」
                        if (!force) TextButton(tr("跳过此版"),
                                                { Updater.skip(ctx, r.tag) }, Modifier.weight(1f))
                        // Retry and Update both go through requestDownload, so the notification
                        // permission check runs again before each attempt.
                        TextButton(
                            if (st is Updater.State.Fail) tr("重试") else tr("更新"),
                            { requestDownload(r) }, Modifier.weight(1f),
                            colors = ButtonDefaults.textButtonColorsPrimary(),
                        )
                    }
                }
            }
            // liveOn is passed through unchanged. The link is omitted for forced updates.
            if (!force) {
                BeaconSlotLink("update", liveOn, Modifier.fillMaxWidth().padding(top = 10.dp))
            }
        }
    }
}

/** 更新页：下载方式（单选，存进 Updater）+ 自定义镜像（可增删）+ 测速。 */
@Composable
fun MirrorPage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values are read from Updater once per composition of the page. After that, local state
    // is the source shown, and each change is written back.
    var mode by remember { mutableStateOf(Updater.mode(ctx)) }
    var user by remember { mutableStateOf(Updater.userMirrors(ctx)) }
    var adding by remember { mutableStateOf("") }
    var addErr by remember { mutableStateOf<String?>(null) }
    var testing by remember { mutableStateOf(false) }
    var speeds by remember { mutableStateOf(emptyList<Updater.Speed>()) }
    val sub = MiuixTheme.colorScheme.onSurfaceVariantSummary

    // Every list edit goes through save, so the shown list and the stored list stay in step.
    fun save(next: List<String>) { user = next; Updater.setUserMirrors(ctx, next) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        SmallTitle(tr("下载方式"))
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // The index maps to the item order: 0 is automatic and 1 is always direct.
            WindowDropdownPreference(
                title = tr("镜像"),
                items = listOf(tr("自动（GitHub 不通时测速选镜像）"), tr("始终直连 GitHub")),
                selectedIndex = mode,
                onSelectedIndexChange = { mode = it; Updater.setMode(ctx, it) },
            )
        }
        Text(
            tr("填了自定义镜像时优先按顺序使用它们，最后直连；都失败才会用内置镜像。镜像格式：https://example.com（会拼成 镜像/https://github.com/…）"),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
            fontSize = 11.sp,
            color = sub,
        )

        SmallTitle(tr("自定义镜像"))
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // 自定义镜像列表：每条可上移、可删除
            user.forEachIndexed { i, m ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${i + 1}. $m", modifier = Modifier.weight(1f), fontSize = 14.sp)
                    // 上移一位
                    if (i > 0) TextButton(tr("上移"), {
                        // Moving up swaps with the previous entry. For example, [a,b,c] with i=2
                        // becomes [a,c,b]. The first row gets no button because i>0 is required.
                        save(user.toMutableList().also { l ->
                            val it = l.removeAt(i); l.add(i - 1, it)
                        })
                    })
                    // Deletion is by position, so only row i is removed.
                    TextButton(tr("删除"), { save(user.filterIndexed { j, _ -> j != i }) })
                }
            }
            Column(Modifier.padding(12.dp)) {
                TextField(
                    value = adding,
                    onValueChange = { adding = it; addErr = null },
                    label = tr("添加镜像，如 https://gh-proxy.com"),
                    singleLine = true,
                )
                addErr?.let {
                    Text(it, modifier = Modifier.padding(top = 4.dp),
                         fontSize = 12.sp, color = MiuixTheme.colorScheme.error)
                }
                Spacer(Modifier.height(8.dp))
                TextButton(tr("添加"), {
                    // normalizeMirror returns null for input it rejects. The duplicate check
                    // compares the normalized form against the stored list, so two spellings of
                    // one mirror count as the same. The error is cleared as soon as the text
                    // changes.
                    val n = Updater.normalizeMirror(adding)
                    when {
                        n == null -> addErr = tr("地址不对，需要 http(s)://域名[/路径]")
                        n in user -> addErr = tr("已经有了")
                        else -> { save(user + n); adding = "" }
                    }
                }, Modifier.fillMaxWidth(), colors = ButtonDefaults.textButtonColorsPrimary())
            }
        }

        SmallTitle(tr("测速"))
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            ArrowPreference(
                title = if (testing) tr("正在测速…") else tr("测试全部下载源"),
                summary = tr("直连、自定义镜像与内置镜像"),
                enabled = !testing,
                onClick = {
                    testing = true
                    scope.launch {
                        // testing disables the preference while the test runs, which prevents
                        // overlapping runs. The coroutine belongs to the page's composition scope.
                        speeds = Updater.speedTestAll(ctx)
                        testing = false
                    }
                },
            )
            // 测速结果列在按钮下方、同一卡内
            speeds.forEach { sp ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null base marks the direct GitHub entry.
                    Text(sp.base ?: tr("GitHub 直连"), modifier = Modifier.weight(1f), fontSize = 13.sp)
                    Text(
                        if (sp.ok) speed(sp.bps) else tr("不可用"),
                        fontSize = 13.sp,
                        color = if (sp.ok) MiuixTheme.colorScheme.primary else sub,
                    )
                }
            }
            // The spacer is added only when there are results to separate from the card edge.
            if (speeds.isNotEmpty()) Spacer(Modifier.height(8.dp))
        }
    }
}

/** 字节数转人话（MB）。 */
private fun mb(b: Long) = "%.1f MB".format(b / 1_048_576.0)
/**
 * At 1 MiB/s and above this prints MB/s, otherwise KB/s. For example, 2097152 gives "2.0 MB/s" and
 * 524288 gives "512 KB/s". Like mb, it formats with the default locale, so the decimal separator
 * can differ.
 */
private fun speed(bps: Double) =
    if (bps >= 1_048_576) "%.1f MB/s".format(bps / 1_048_576)
    else "%.0f KB/s".format(bps / 1024)

/** 更新日志展示：把简单的 Markdown（`#` 标题、`-`/`*` 列表、`**`、`` ` ``）压成可读文本。 */
@Composable
private fun Notes(md: String) {
    val line = md.lines()
    Text(
        text = buildAnnotatedString {
            line.forEachIndexed { i, raw ->
                val s = raw.trimEnd()
                // A newline goes before every line but the first, so blank lines in the notes
                // survive as empty lines.
                if (i > 0) append('\n')
                when {
                    // The heading check runs on the untrimmed start, so an indented "#" falls to
                    // plain text. All leading '#' are removed, and "## Fixes" becomes bold
                    // "Fixes". Headings keep any ** and backticks.
                    s.startsWith("#") -> withStyle(
                        SpanStyle(fontWeight = FontWeight.Bold)
                    ) { append(s.trimStart('#').trim()) }
                    // For example, "  - **New** `x`" becomes "• New x". The indentation is
                    // dropped, so nested items print flat.
                    s.trimStart().startsWith("- ") || s.trimStart().startsWith("* ") ->
                        append("• " + s.trimStart().drop(2)
                            .replace("**", "").replace("`", ""))
                    else -> append(s.replace("**", "").replace("`", ""))
                }
            }
        },
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )
}
