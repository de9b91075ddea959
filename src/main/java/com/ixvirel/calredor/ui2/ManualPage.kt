/*
 * Shows a markdown manual: the locally stored text appears at once, and a newer copy is then
 * fetched and swapped in if it differs. The text is parsed into blocks and laid out in a
 * LazyColumn whose item 0 is a status row. A map from heading anchors to list indices drives both
 * the one-time jump to `jump` and taps on "#" links. MdBlock picks a layout for each block kind;
 * quotes recurse through MdBlock, lists through MdListItem, and tables go to MdTable, which sizes
 * its columns from their content.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.L
import com.ixvirel.calredor.tr
import java.net.URLDecoder
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 使用教程页。
 *
 * 先显示本地（缓存 / 内置）版本，再拉取最新版；拉取失败时继续显示本地版本。
 * [jump] 为打开后要定位到的标题锚点。
 */
@Composable
fun ManualPage(jump: String? = null) {
    val c = LocalContext.current
    // The pair's first value is the markdown text, and its second tells the messages below whether
    // that text is a cached copy (true) or the built-in one. With no keys it is read only once
    // while this page stays composed.
    val localInfo = remember { ManualStore.local(c) }

    // 先同步展示「缓存 / 内置」，再在 LaunchedEffect 中拉最新 ——拉到且不同才换。
    var md by remember { mutableStateOf(localInfo.first) }
    // 拉取网络版的状态：0=进行中 / 1=已取到最新 / 2=网络不通 → 退回本地版
    var netState by remember { mutableStateOf(0) }
    // The Unit key means the fetch runs once. runCatching turns a thrown error into null, so an
    // exception and a null result both end in state 2 and keep the local text. md is reassigned
    // only when the text differs, so equal text does not trigger a reparse.
    LaunchedEffect(Unit) {
        val fresh = runCatching { ManualStore.fetch(c.applicationContext, localInfo.first) }.getOrNull()
        if (fresh != null) {
            if (fresh != md) md = fresh
            netState = 1
            L.i("使用教程：已获取最新版（${fresh.length} 字）")
        } else {
            netState = 2
            L.i("使用教程：获取最新版失败，显示${if (localInfo.second) "缓存" else "内置"}版本")
        }
    }

    // Parsing reruns only when md changes, and anchorIndex then rebuilds because it is keyed on
    // blocks.
    val blocks = remember(md) { Md.parse(md) }

    // 标题锚点 → block 索引（LazyColumn）
    val anchorIndex = remember(blocks) {
        // putIfAbsent keeps the first heading when two share an anchor. Example: a heading at
        // blocks[3] maps to list item 4. Lookups lowercase their key before searching this map.
        HashMap<String, Int>().apply {
            blocks.forEachIndexed { i, b -> if (b is Md.Block.Heading) putIfAbsent(b.anchor, i + 1) }
            // +1 是因为顶部 status 行占了 item[0]
        }
    }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The effect below restarts whenever anchorIndex is rebuilt, for example after a fetched text
    // replaces the local one. This flag stops a second snap after the user has scrolled. It also
    // lets an anchor that is missing locally be found once the fetched text is parsed.
    var anchorScrolled by remember { mutableStateOf(false) }

    // 按锚点跳转一次（等 anchorIndex / blocks 就绪）。
    LaunchedEffect(anchorIndex, jump) {
        if (!anchorScrolled && jump != null) {
            val idx = anchorIndex[jump.lowercase()]
            if (idx != null) {
                anchorScrolled = true
                listState.scrollToItem(idx) // 直接 snap，不做动画
            }
        }
    }

    // A "#" link is URL-decoded and lowercased, so "#Quick%20Start" looks up "quick start". A
    // malformed escape makes decode throw, and that becomes null, so the tap is ignored like an
    // unknown anchor. Any other URL goes to openUrl.
    val onLink: (String) -> Unit = { url ->
        when {
            url.startsWith("#") -> {
                val key = runCatching { URLDecoder.decode(url.removePrefix("#"), "UTF-8") }.getOrNull()?.lowercase()
                val target = key?.let { anchorIndex[it] }
                if (target != null) {
                    scope.launch { listState.animateScrollToItem(target) }
                }
                // 找不到就忽略
            }
            else -> openUrl(c, url)
        }
    }

    val sub = MiuixTheme.colorScheme.onSurfaceVariantSummary

    LazyColumn(
        Modifier.fillMaxSize().navigationBarsPadding(),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
    ) {
        // This row must stay the first item, because every anchor index is offset by 1 for it.
        item(key = "status") {
            val msg = when (netState) {
                0 -> tr("正在获取最新版…")
                1 -> tr("已是最新版")
                else -> if (localInfo.second) tr("网络不通，显示上次获取的版本")
                else tr("网络不通，显示内置版本")
            }
            Text(
                msg,
                Modifier.padding(bottom = 8.dp),
                color = sub,
                fontSize = 12.sp,
            )
        }
        // Shown only when parsing yields no blocks, so no heading indices are affected.
        if (blocks.isEmpty()) {
            item(key = "empty") {
                Text(tr("教程内容为空"), color = sub)
            }
        }
        itemsIndexed(blocks) { _, b ->
            MdBlock(b, onLink, depth = 0)
        }
    }
}

// —— 渲染 ——

@Composable
private fun mdStyle(size: Int = 15, weight: FontWeight = FontWeight.Normal, color: Color = MiuixTheme.colorScheme.onSurface): TextStyle =
    TextStyle(color = color, fontSize = size.sp, fontWeight = weight, lineHeight = (size * 1.6f).sp)

/**
 * Md.inline gets the link colour, the code background and a callback. The callback reads
 * currentOnLink, so the remembered text always calls the latest onLink, and a new lambda alone
 * never rebuilds it.
 */
@Composable
private fun MdText(s: String, onLink: (String) -> Unit, style: TextStyle, modifier: Modifier = Modifier) {
    val primary = MiuixTheme.colorScheme.primary
    val codeBg = MiuixTheme.colorScheme.surfaceContainerHigh
    // 外部 onLink 可能每次重组都是新 lambda；用 rememberUpdatedState 让 .inline(...) 的 key 不含 onLink。
    val currentOnLink by rememberUpdatedState(onLink)
    val text = remember(s, primary, codeBg) {
        Md.inline(s, primary, codeBg) { currentOnLink(it) }
    }
    BasicText(text, modifier, style)
}

@Composable
internal fun MdBlock(block: Md.Block, onLink: (String) -> Unit, depth: Int) {
    val t = MiuixTheme.colorScheme
    when (block) {
        is Md.Block.Heading -> {
            // Levels 1, 2 and 3 get 24, 20 and 17 sp, and deeper levels get 15. The line height is
            // 1.6 times the size, so 24 gives 38.4 sp. Only levels 1 and 2 get the larger top gap
            // and an underline.
            val size = when (block.level) { 1 -> 24; 2 -> 20; 3 -> 17; else -> 15 }
            Column(
                Modifier.padding(top = if (block.level <= 2) 20.dp else 14.dp, bottom = 6.dp),
            ) {
                MdText(block.text, onLink, mdStyle(size, FontWeight.Bold))
                if (block.level <= 2) {
                    Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(1.dp).background(t.dividerLine))
                }
            }
        }
        is Md.Block.Para -> {
            MdText(block.text, onLink, mdStyle(), Modifier.padding(vertical = 4.dp))
        }
        is Md.Block.Hr -> {
            Box(Modifier.padding(vertical = 14.dp).fillMaxWidth().height(1.dp).background(t.dividerLine))
        }
        is Md.Block.Code -> {
            // Clip comes before background so the fill has rounded corners. The inner padding
            // comes after horizontalScroll, so it scrolls with the text. Code text bypasses
            // MdText, so it gets no inline formatting or links.
            Box(
                Modifier.padding(vertical = 6.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(t.surfaceContainerHigh)
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                BasicText(
                    block.text,
                    style = TextStyle(
                        color = t.onSurface,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 19.sp,
                    ),
                )
            }
        }
        is Md.Block.Quote -> {
            // IntrinsicSize.Min gives the row the height of its content, so the fillMaxHeight bar
            // stretches to the full height of the quoted column.
            Row(Modifier.padding(vertical = 6.dp).fillMaxWidth().height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(6.dp))
                .background(t.surfaceContainer)) {
                Box(Modifier.width(4.dp).fillMaxHeight().background(t.primary.copy(alpha = 0.6f)))
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    for (sub in block.blocks) MdBlock(sub, onLink, depth)
                }
            }
        }
        is Md.Block.ListBlock -> {
            Column(Modifier.padding(vertical = 4.dp)) {
                // Top-level items start at level 0 and use the solid bullet.
                for (item in block.items) MdListItem(item, onLink, 0)
            }
        }
        is Md.Block.Table -> {
            MdTable(block, onLink)
        }
    }
}

/**
 * Ordered items show "number." in a 26 dp slot, and bullets use an 18 dp slot: • at level 0, ◦
 * deeper. The indent is level × 18 dp, so level 2 starts at 36 dp. weight(1f) lets the text take
 * the rest of the row and wrap. Children recurse with level + 1.
 */
@Composable
private fun MdListItem(item: Md.Item, onLink: (String) -> Unit, level: Int) {
    // 本行
    Row(Modifier.padding(start = (level * 18).dp, top = 2.dp, bottom = 2.dp)) {
        BasicText(
            text = if (item.ordered) "${item.number}." else (if (level == 0) "•" else "◦"),
            modifier = Modifier.width(if (item.ordered) 26.dp else 18.dp),
            style = mdStyle(color = MiuixTheme.colorScheme.onSurfaceVariantSummary),
        )
        MdText(item.text, onLink, mdStyle(), Modifier.weight(1f))
    }
    // 子
    for (sub in item.children) MdListItem(sub, onLink, level + 1)
}

/**
 * Markdown 表格渲染。
 *
 * 每列宽度按本列内容最长者估算，clamp 到 [64, 260] dp，避免单列
 * 撑爆。表格整体放在单个 `horizontalScroll` 容器里，窄屏手机可横向滑动看完。
 *
 * 视觉：表头加粗 + 背景色，数据行常规色，横线分隔。
 */
@Composable
private fun MdTable(table: Md.Block.Table, onLink: (String) -> Unit) {
    val t = MiuixTheme.colorScheme
    // The header sets the column count. Short rows show empty cells, and cells past the header's
    // count are not drawn.
    val cols = table.header.size
    // 估列宽：char 计数 × ~7.5dp + 内边距 24dp；clamp 到 [64, 260]。
    val allRows = listOf(table.header) + table.rows
    // Example: a longest visual length of 10 gives 10 × 7.5 + 24 = 99 dp, 40 gives 324, clamped to
    // 260, and 2 gives 39, raised to 64. The header is always in allRows, so maxOf never sees an
    // empty list.
    val colW: List<Dp> = (0 until cols).map { col ->
        val w = allRows.maxOf { row -> Md.visualLen(row.getOrElse(col) { "" }) }
        (w * 7.5f + 24f).coerceIn(64f, 260f).dp
    }
    // Inside horizontalScroll the width is unbounded, so the dividers get this explicit sum
    // instead of fillMaxWidth.
    val totalW = colW.fold(0.dp) { acc, w -> acc + w }

    Box(
        Modifier.padding(vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(t.surfaceContainer)
            .horizontalScroll(rememberScrollState()),
    ) {
        Column {
            allRows.forEachIndexed { rowIdx, row ->
                val isHeader = rowIdx == 0
                Row(
                    Modifier.height(IntrinsicSize.Min)
                        .background(if (isHeader) t.surfaceContainerHigh else Color.Transparent),
                ) {
                    for (col in 0 until cols) {
                        val cell = row.getOrElse(col) { "" }
                        MdText(
                            s = cell,
                            onLink = onLink,
                            style = mdStyle(14, if (isHeader) FontWeight.Bold else FontWeight.Normal),
                            modifier = Modifier.width(colW[col]).padding(horizontal = 10.dp, vertical = 8.dp),
                        )
                    }
                }
                // rowIdx runs from 0 to rows.size, so the last row gets no divider. With 3 data
                // rows, dividers follow rows 0, 1 and 2.
                if (rowIdx < table.rows.size) {
                    Box(Modifier.width(totalW).height(1.dp).background(t.dividerLine))
                }
            }
        }
    }
}
