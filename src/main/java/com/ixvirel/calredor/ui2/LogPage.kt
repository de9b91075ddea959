/*
 * Shows a live log viewer in Compose. A polling effect copies the entry list into state while the
 * page is not paused, and level, category and text filters derive the shown list from it. A lazy
 * column displays that list, with tap to expand and long press to copy. A follow flag decides when
 * new entries scroll into view; it is driven by whether the list sits near its end and by manual
 * scrolls. The action row copies, shares, clears and exports, either through a validated form
 * dialog or straight through quickExport, and doExportImpl zips on the IO dispatcher before
 * offering the system share sheet.
 */
package com.ixvirel.calredor.ui2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.ixvirel.calredor.L
import com.ixvirel.calredor.LogExportCheck
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.repo.DownloadNetHint
import com.ixvirel.calredor.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/** 日志等级：等级字符、显示名、颜色 */
private class Lv(val c: Char, val name: String, val color: Color)

/**
 * Declared as a getter, so the list and its tr() names are rebuilt on every access. The order here
 * is the order in which the level chips appear.
 */
private val LEVELS: List<Lv>
    get() = listOf(
        Lv('E', tr("错误"), Color(0xFFE5484D)),
        Lv('W', tr("警告"), Color(0xFFF5A524)),
        Lv('I', tr("信息"), Color(0xFF3B82F6)),
        Lv('D', tr("调试"), Color(0xFF8B8B8B)),
        Lv('M', tr("指标"), Color(0xFF14B8A6)),
    )

/**
 * Finds a level's color by linear search over LEVELS; any char that is not one of the five levels,
 * such as 'V', falls back to gray.
 */
internal fun lvColor(c: Char): Color = LEVELS.find { it.c == c }?.color ?: Color.Gray

/**
 * Puts the text on the clipboard under a fixed label and toasts what was copied. The what argument
 * only feeds the toast, for example the count phrase built by the copy button.
 */
private fun copy(ctx: Context, text: String, what: String) {
    val cm = ctx.getSystemService(ClipboardManager::class.java)!!
    cm.setPrimaryClip(ClipData.newPlainText(tr("CalreDor 日志"), text))
    Toast.makeText(ctx, tr("已复制{0}", what), Toast.LENGTH_SHORT).show()
}

/** 日志行的手势：点按展开 / 收起（[LogPageTapHandler]），长按复制这一条。 */
internal fun LogPageEntryHandler(ctx: Context, e: L.Entry, isOpen: Boolean, expanded: MutableState<Set<Long>>):
    suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onTap = LogPageTapHandler(isOpen, e, expanded), onLongPress = { copy(ctx, e.line(), tr("{0} 条", 1)) })
}

/**
 * The ExperimentalFoundationApi opt-in is needed for the combinedClickable used on each log row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LogPage(vm: MainViewModel) {
    val ctx = LocalContext.current
    var paused by remember { mutableStateOf(false) }
    var showSelfCheck by remember { mutableStateOf(false) }
    var showExport by remember { mutableStateOf(false) }
    // This scope is tied to LogPage's composition, so an export still running when the page leaves
    // composition is cancelled with it.
    val exportScope = rememberCoroutineScope()

    // Binds ctx and exportScope so that the dialog callback and quickExport only pass form values;
    // qq and kind default to empty for the quick path.
    fun doExport(title: String, problem: String, quick: Boolean, qq: String = "", kind: String = "") =
        doExportImpl(ctx, exportScope, title, problem, quick, qq, kind)

    // 跳过弹框，直接快速导出
    fun quickExport() {
        // Clears the dialog flag, then exports with an empty title and problem and quick set to
        // true.
        showExport = false
        doExport("", "", true)
    }

    // 增量刷新：版本号没变就不拷列表。暂停时不刷。
    var all by remember { mutableStateOf(L.entries()) }
    // Keyed on paused. Pausing restarts the effect, whose loop condition is then false, so it ends
    // at once; resuming starts a fresh loop.
    LaunchedEffect(paused) {
        // Starting at -1 makes the first pass after a resume re-read entries, unless L.version
        // itself is -1.
        var seen = -1L
        while (!paused) {
            if (L.version != seen) { seen = L.version; all = L.entries() }
            // Polls every 400 ms. Because delay is cancellable, pausing or leaving the page ends
            // the loop here.
            delay(400)
        }
    }

    // Each level chip toggles its char in this set. 'M' is in LEVELS but not in the initial set,
    // so its chip starts off.
    var levelsSel by remember { mutableStateOf(setOf('E', 'W', 'I', 'D')) }   // 默认不显示 M（指标）
    var catSel by remember { mutableStateOf<String?>(null) }                   // null = 全部分类
    var query by remember { mutableStateOf("") }
    // Keyed by entry seq rather than list index, so expansion survives filtering and position
    // shifts when entries arrive.
    var expanded by remember { mutableStateOf(emptySet<Long>()) }             // 已展开条目的 seq
    val listState = rememberLazyListState()

    // 最后一条可见项离末尾不到两条就算到底
    val atBottom by remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // frame. Example: with 100 items and last visible index 98, 98 >= 98 is true; with index
        // 97 it is false. An empty list counts as the bottom.
        derivedStateOf {
            val li = listState.layoutInfo
            val last = li.visibleItemsInfo.lastOrNull()?.index ?: 0
            li.totalItemsCount == 0 || last >= li.totalItemsCount - 2
        }
    }
    var follow by remember { mutableStateOf(true) }   // 自动追尾：新日志到了滚到最底

    // Counts each level over all entries, not the filtered list, so a chip shows its total even
    // while other filters hide those entries.
    val counts = remember(all) { all.groupingBy { it.level }.eachCount() }
    // Keeps the order of L.CATS, drops categories that no current entry uses, and recomputes only
    // when all changes.
    val cats = remember(all) { L.CATS.filter { c -> all.any { it.cat == c } } }
    // Recomputed only when one of its four keys changes. Query matching ignores case over msg and
    // thread, so "Net" matches a thread named "network-1"; a blank query, even one of only spaces,
    // matches every entry.
    val shown = remember(all, levelsSel, catSel, query) {
        all.filter {
            it.level in levelsSel &&
                (catSel == null || it.cat == catSel) &&
                (query.isBlank() || it.msg.contains(query, true) || it.thread.contains(query, true))
        }
    }

    // Reaching the bottom by any means, including a manual scroll, turns following back on.
    LaunchedEffect(atBottom) { if (atBottom) follow = true }
    // The effect reruns when a scroll starts and when it stops, but only the start can clear
    // follow, using atBottom at that moment.
    LaunchedEffect(listState.isScrollInProgress) {   // 手动滚动离开底部时停止追尾
        if (listState.isScrollInProgress && !atBottom) follow = false
    }
    // Because follow is a key, switching it back on also triggers an immediate jump. scrollToItem
    // snaps to the item without animating.
    LaunchedEffect(shown.size, follow) {   // 追尾：新日志到了自动跳底
        if (follow && shown.isNotEmpty()) listState.scrollToItem(shown.size - 1)
    }

    val primary = MiuixTheme.colorScheme.primary
    val chipBg = MiuixTheme.colorScheme.secondaryContainer
    val dim = MiuixTheme.colorScheme.onSurfaceVariantSummary

    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
    ) {
        // 搜索
        TextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            label = tr("搜索内容或线程"),
            singleLine = true,
        )

        // 等级筛选（带数量）
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With every chip off, levelsSel is empty and shown is empty too.
            LEVELS.forEach { lv ->
                val on = lv.c in levelsSel
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (on) lv.color.copy(alpha = 0.18f) else chipBg)
                        .clickable { levelsSel = if (on) levelsSel - lv.c else levelsSel + lv.c }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (on) lv.color else dim.copy(alpha = 0.4f)),
                    )
                    Spacer(Modifier.width(5.dp))
                    // The count comes from counts, with 0 for a level that has no entries.
                    Text(
                        lv.name + " " + (counts[lv.c] ?: 0),
                        color = if (on) lv.color else dim,
                        fontSize = 12.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        // 分类筛选：只列当前缓冲出现过的
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            (listOf<String?>(null) + cats).forEach { c ->
                val on = catSel == c
                // A null entry stands for all categories and is always first. A tap assigns catSel
                // directly, so exactly one chip is highlighted.
                Text(
                    text = c ?: tr("全部"),
                    color = if (on) MiuixTheme.colorScheme.onPrimary else MiuixTheme.colorScheme.onSecondaryContainer,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (on) primary else chipBg)
                        .clickable { catSel = c }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // Status line; for example, 12 matching out of 340 buffered entries reads as "12 / 340 条".
        Text(
            tr("{0} / {1} 条", shown.size, all.size) +
                (if (paused) tr(" · 已暂停") else tr(" · 实时")) +
                tr(" · 点按展开，长按复制"),
            color = dim,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
        )

        // weight(1f) gives the list all the height left between the filters and the action row,
        // and the Box lets the jump button overlay its bottom-end corner.
        Box(Modifier.weight(1f).fillMaxWidth()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keying by seq keeps item identity stable as entries are added or filtered.
            items(shown, key = { it.seq }) { e ->
                val open = e.seq in expanded
                // Collapsed rows show at most two lines and open ones have no limit. A tap toggles
                // the seq in expanded, and a long press copies just this line.
                Text(
                    e.line(),
                    color = lvColor(e.level),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = if (open) Int.MAX_VALUE else 2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = { expanded = if (open) expanded - e.seq else expanded + e.seq },
                            onLongClick = { copy(ctx, e.line(), tr("{0} 条", 1)) },
                        )
                        .padding(horizontal = 12.dp, vertical = 2.dp),
                )
            }
        }
        // 不在追尾时出现：点一下恢复追尾，跳到最新
        if (!follow && shown.isNotEmpty()) {
            // Setting follow to true restarts the follow effect, which then scrolls to the last
            // shown item.
            Text(
                tr("↓ 回到最新"),
                color = MiuixTheme.colorScheme.onPrimary,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(50))
                    .background(primary)
                    .clickable { follow = true }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
        }

        // 操作
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // While paused, all and everything derived from it stay frozen, but the filters still
            // apply to the frozen list.
            Action(if (paused) tr("继续") else tr("暂停")) { paused = !paused }
            Action(tr("复制")) {
                // 只复制末 2000 条
                val txt = shown.takeLast(2000).joinToString("\n") { it.line() }
                // The toast count matches what was copied: 3500 shown copies the last 2000 lines
                // and reports 2000, while 150 shown reports 150.
                copy(ctx, txt, tr("{0} 条", minOf(shown.size, 2000)))
            }
            Action(tr("分享")) {
                // Sharing sends up to the last 3000 shown lines as plain text, more than the
                // clipboard path takes.
                val t = shown.takeLast(3000).joinToString("\n") { it.line() }
                // A failure to build or start the chooser is discarded, so the button then does
                // nothing visible.
                runCatching {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, tr("CalreDor 日志"))
                        .putExtra(Intent.EXTRA_TEXT, t)
                    // The NEW_TASK flag lets startActivity work from a context that may not be an
                    // Activity.
                    ctx.startActivity(
                        Intent.createChooser(send, tr("分享日志"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
            // A tap opens the form, and a long press skips it through quickExport.
            Action(tr("导出"), onLongClick = { quickExport() }) { showExport = true }
            // The expanded seqs are reset together with the clear.
            Action(tr("清屏")) { L.clearView(); expanded = emptySet() }
            Action(tr("自检")) { showSelfCheck = true }
        }
    }

    // Both dialogs are composed outside the Column. Each one shows while its flag is true and
    // closes by resetting that flag.
    if (showSelfCheck) AdbSelfCheckDialog(onDismiss = { showSelfCheck = false })
    // The flag is cleared before the export starts, so the form is already gone while the zip is
    // built.
    if (showExport) ExportLogDialog(
        onDismiss = { showExport = false },
        onConfirm = { title, problem, qq, kind ->
            showExport = false
            doExport(title, problem, false, qq, kind)
        },
    )
}

/**
 * 导出日志流程：后台打 zip → 提示结果 → 唤起系统分享。分享失败只记一条警告，不影响导出结果。
 */
private fun doExportImpl(
    ctx: Context,
    scope: CoroutineScope,
    title: String,
    problem: String,
    quick: Boolean,
    qq: String = "",
    kind: String = "",
) {
    // The zip is built on the IO dispatcher; the toasts and startActivity then resume on the
    // scope's own dispatcher, which belongs to the composition.
    scope.launch {
        // logPageExport yields a Result; on success it is destructured into the zip file and an
        // optional downloads name.
        val r = withContext(Dispatchers.IO) {
            logPageExport(ctx, title, problem, quick, qq, kind)
        }
        // The toast names the downloads location when one is given, otherwise the zip's own file
        // name.
        r.onSuccess { (file, downloadsName) ->
            Toast.makeText(
                ctx,
                if (downloadsName != null) tr("已导出到 ") + downloadsName else tr("已打包 {0}", file.name),
                Toast.LENGTH_LONG,
            ).show()
            runCatching {
                // The authority is the package name plus ".files". It must match a FileProvider
                // declared for this app that covers the file's path; otherwise getUriForFile
                // throws, and only the warning below is logged.
                val uri = FileProvider.getUriForFile(
                    ctx, ctx.packageName + ".files", file,
                )
                // A blank title falls back to the default subject. The body is the trimmed problem
                // capped at 2000 chars, which matches the form's input cap.
                val send = Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, title.trim().ifEmpty { tr("CalreDor 日志") })
                    .putExtra(Intent.EXTRA_TEXT, problem.trim().take(2000))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // ClipData 带上才能把授权传进分享目标进程
                send.clipData = ClipData.newRawUri(file.name, uri)
                // The read grant flag is set on both the inner intent and the chooser intent.
                ctx.startActivity(
                    Intent.createChooser(send, tr("分享日志"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }.onFailure { L.w("日志导出：唤起分享失败 ${it.message}") }
        }
        // Only a failure of the export itself reaches this toast; share failures are handled
        // above.
        r.onFailure { e -> Toast.makeText(ctx, tr("导出失败：{0}", e.message), Toast.LENGTH_LONG).show() }
    }
}

/**
 * 导出弹框：问题类型（选填）+ 标题（必填）+ 具体问题（必填）+ QQ 号（选填）。
 * 校验不过时不导出，只在用户点过导出或已开始填写后显示提示。
 */
@Composable
private fun ExportLogDialog(
    onDismiss: () -> Unit,
    onConfirm: (title: String, problem: String, contactQq: String, problemKind: String) -> Unit,
) {
    // The form state lives only while the dialog is composed, so reopening it starts empty.
    // submitted records that the export button was pressed at least once.
    var title by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf("") }
    var contactQq by remember { mutableStateOf("") }
    var problemKind by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }
    // Validation is remembered for each title and problem pair, while qqValid runs on every
    // recomposition.
    val check = remember(title, problem) { LogExportCheck.check(title, problem) }
    val qqOk = LogExportCheck.qqValid(contactQq)

    WindowDialog(
        show = true,
        title = tr("导出日志"),
        summary = tr("标题用作导出文件名；遇到的具体问题会写进压缩包里的 report.txt（至少 20 字）。日志不含录音。"),
        onDismissRequest = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                tr("问题类型（选填）"),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair holds a fixed key, which is stored, logged and passed to onConfirm,
                // and a translated label for display. Comparisons below use the key, so they do
                // not depend on the UI language.
                listOf(
                    "延迟高" to tr("延迟高"),
                    "下载慢或中断" to tr("下载慢或中断"),
                    "断音卡顿" to tr("断音卡顿"),
                    "对方听不到" to tr("对方听不到"),
                    "其他" to tr("其他"),
                ).forEach { (key, label) ->
                    val on = problemKind == key
                    Text(
                        label,
                        fontSize = 12.sp,
                        maxLines = 1,
                        color = if (on) MiuixTheme.colorScheme.onPrimary else MiuixTheme.colorScheme.onSecondaryContainer,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (on) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.secondaryContainer)
                            .clickable {
                                // Tapping the selected chip clears the kind, and tapping another
                                // selects it. Only selecting logs; choosing the download kind also
                                // opens DownloadNetHint right away.
                                problemKind = if (on) "" else key
                                if (!on) {
                                    L.i("导出日志：问题类型 → $key")
                                    if (key == "下载慢或中断") DownloadNetHint.open()
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            }
            // An extra hint row appears only for the two keys checked here; other kinds show none.
            if (problemKind == "延迟高") {
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        tr("先做一次延迟自检，结果会自动附进日志"),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                    )
                    TextButton(text = tr("延迟自检"), onClick = { LatencyHelpUi.open() })
                }
            } else if (problemKind == "下载慢或中断") {
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        tr("通常是网络问题，与 App 无关；仍可继续导出"),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                    )
                    TextButton(text = tr("查看办法"), onClick = { DownloadNetHint.open() })
                }
            }
            Spacer(Modifier.height(8.dp))
            // Newlines become spaces and the length is capped at 60, because the title feeds the
            // file name preview below and the share subject.
            TextField(
                value = title,
                onValueChange = { title = it.replace('\n', ' ').take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = tr("标题（必填）"),
                singleLine = true,
            )
            Text(
                tr("请尽量详细描述情况或复现步骤（做了什么、出现了什么、什么时候开始），" +
                    "并建议留下 QQ 号方便联系，否则反馈可能被忽略。"),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 6.dp),
            )
            // The 2000 char cap matches the cap that doExportImpl applies to the share text.
            TextField(
                value = problem,
                onValueChange = { problem = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                label = tr("遇到的具体问题（必填，至少 20 字）"),
                maxLines = 10,
                minLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // Whitespace is stripped as the user types and the length is capped at 20. The number
            // keyboard only suggests digits, and qqValid decides what counts as valid.
            TextField(
                value = contactQq,
                onValueChange = { contactQq = it.filterNot { c -> c.isWhitespace() }.take(20) },
                modifier = Modifier.fillMaxWidth(),
                label = tr("QQ 号（选填）"),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                singleLine = true,
            )
            // 预览导出的 zip 文件名
            Text(
                tr("文件名：{0}", (LogExportCheck.safeExportName(title) ?: ("calredor-logs-" + tr("时间"))) + ".zip"),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
            )
            // Maps the check's issue to a hint. When title and problem pass, a failing contactQq
            // is the only possible hint, and null means there is nothing to show.
            val doneHint = when (check.issue) {
                LogExportCheck.Issue.NONE -> if (!qqOk) tr("QQ 号应为 5–12 位数字，不想留可以清空") else null
                LogExportCheck.Issue.TITLE_EMPTY -> tr("请填写标题")
                LogExportCheck.Issue.REASON_SHORT -> tr("遇到的具体问题至少 {0} 字（现在 {1} 字，标点和空格不算）", LogExportCheck.MIN_REASON, check.reasonCount)
                LogExportCheck.Issue.REASON_REPEAT -> tr("请不要用重复的字或句子凑字数，具体说说遇到了什么、怎么复现")
            }
            // Typing only a title keeps hints hidden. They appear after export is pressed or once
            // problem or contactQq has text.
            if (doneHint != null && (submitted || problem.isNotBlank() || contactQq.isNotBlank())) {
                Text(
                    doneHint,
                    color = MiuixTheme.colorScheme.error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(text = tr("取消"), onClick = onDismiss, modifier = Modifier.weight(1f))
                // A press always sets submitted, so hints appear even when validation fails.
                // onConfirm runs only when both checks pass; otherwise the dialog stays open.
                TextButton(
                    text = tr("导出并分享"),
                    onClick = {
                        submitted = true
                        if (check.ok && qqOk) onConfirm(title, problem, contactQq.trim(), problemKind)
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.textButtonColorsPrimary(),
                )
            }
        }
    }
}

/** 只读的 adb 自检命令，用户在电脑终端逐条执行后连同日志发给开发者。 */
val ADB_SELF_CHECK: String
    get() = listOf(
        "adb shell getprop ro.product.model",
        "adb shell getprop ro.build.version.release",
        "adb shell getprop ro.soc.model",
        "adb shell dumpsys package com.ixvirel.calredor | grep -E \"versionName|versionCode\"",
        "adb shell dumpsys package moe.shizuku.privileged.api | grep versionName",
        "adb shell \"ps -A | grep -iE 'shizuku|calredor'\"",
        "adb shell appops get com.ixvirel.calredor RECORD_AUDIO",
        "adb shell dumpsys audio | grep -iE \"mix|policy|record\" | head -n 60",
        "adb shell \"dumpsys media.audio_policy | grep -iE 'mix|input' | head -n 60\"",
        "adb logcat -d -s CalreDor:V AudioRecord:W AudioPolicyService:W | tail -n 300",
    ).joinToString("\n")

/**
 * Shows ADB_SELF_CHECK in a gray monospace box with close and copy buttons.
 */
@Composable
private fun AdbSelfCheckDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    WindowDialog(
        show = true,
        title = tr("adb 自检命令"),
        summary = tr("连上电脑、打开 USB 调试，在电脑终端逐条执行，把输出连同日志一起发给开发者。不需要 Shizuku。"),
        onDismissRequest = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Horizontal scrolling keeps each long command on one line instead of wrapping.
            Text(
                ADB_SELF_CHECK,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x14808080))
                    .horizontalScroll(rememberScrollState())
                    .padding(10.dp),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(text = tr("关闭"), onClick = onDismiss, modifier = Modifier.weight(1f))
                // Copying also closes the dialog.
                TextButton(
                    text = tr("复制全部"),
                    onClick = {
                        copy(ctx, ADB_SELF_CHECK, tr("自检命令"))
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.textButtonColorsPrimary(),
                )
            }
        }
    }
}

/**
 * Given onLongClick, the chip uses combinedClickable; without it, a plain clickable.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Action(
    t: String,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = MiuixTheme.colorScheme
    // clip comes before the click modifier, so the press ripple follows the rounded shape.
    Text(
        t,
        color = c.primary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .then(
                if (onLongClick == null) Modifier.clickable(onClick = onClick)
                else Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}
