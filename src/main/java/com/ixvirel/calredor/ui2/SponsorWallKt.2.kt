package com.ixvirel.calredor.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.tr
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Draws the sponsor card body: the header, a divider, the demo hint,
// the supporter and contributor tabs, and the active and past lists.
// Members used here but declared elsewhere:
// @Composable private fun sectionHead(color: Color, text: String)
// @Composable private fun Danmaku(list: List<Sponsor>)
// @Composable private fun SponsorRow(rank: Int, sponsor: Sponsor)
// demoDoc(), yuan(total) and Collapsible(title, content).
@Composable
private fun ColumnScope.SponsorWallCardContent(
    header: @Composable () -> Unit,
    textSecondary: Color,
    showDemo: MutableState<Boolean>,
    docState: MutableState<SponsorDoc?>,
    loadFailedState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>,
) {
    header()
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(0.5.dp)
            .background(textSecondary.copy(alpha = 0.25f))
    )
    // Demo data replaces any loaded document while demo mode is on; a null doc means the list has
    // not arrived yet.
    val doc = if (showDemo.value) demoDoc() else docState.value
    if (showDemo.value) {
        Text(
            tr("示例数据，仅预览显示效果 · 长按退出"),
            fontSize = 12.sp,
            color = MiuixTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
        )
    }
    // 赞助者 | 贡献者 切换（有贡献者名单时显示）。
    var contribTab by remember { mutableStateOf(0) }
    // The tab row appears only when there are contributors; index 0 is sponsors and index 1 is
    // contributors.
    if (doc != null && doc.contributors.isNotEmpty()) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            listOf(tr("赞助者"), tr("贡献者")).forEachIndexed { i, label ->
                val sel = (if (doc.contributors.isEmpty()) 0 else contribTab) == i
                Text(
                    label,
                    fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (sel) MiuixTheme.colorScheme.onPrimary else textSecondary,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (sel) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.secondaryContainer)
                        .clickable(onClick = { contribTab = i })
                        .padding(horizontal = 14.dp, vertical = 5.dp),
                )
            }
        }
    }

    // The contributor tab draws its own view and returns early, so the sponsor summary and lists
    // below are skipped. If the contributor list becomes empty while tab 1 is remembered, this is
    // skipped and the sponsor view shows instead.
    if (doc != null && contribTab == 1 && doc.contributors.isNotEmpty()) {
        Text(
            tr("{0} 位贡献者，谢谢你们！", doc.contributors.size),
            fontSize = 13.sp,
            color = textSecondary,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        )
        // 贡献墙：贡献者弹幕。
        Danmaku(doc.contributors)
        // 下方折叠：逐行列出全部贡献者。
        Collapsible(tr("全部贡献者 {0} 位", doc.contributors.size)) {
            Column {
                // Contributor rows use the fixed rank 99 instead of a position, the same as
                // history rows.
                doc.contributors.forEach { SponsorRow(99, it) }
                Spacer(Modifier.size(8.dp))
            }
        }
        return@SponsorWallCardContent
    }
    // The message order matters: a loaded but empty list means no sponsors yet, a null doc after a
    // failed load means loading failed, and any other null doc is still loading.
    if (doc == null || doc.list.isEmpty()) {
        val msg = when {
            doc != null -> tr("还没有赞助者，成为第一位吧")
            loadFailedState.value -> tr("名单暂时无法加载，稍后再看")
            else -> tr("名单加载中…")
        }
        Text(
            msg,
            fontSize = 13.sp,
            color = textSecondary,
            modifier = Modifier.padding(16.dp),
        )
        return@SponsorWallCardContent
    }

    // The count and total come from the document itself, not from the size of the list.
    Text(
        tr("{0} 位赞助者 · 累计 {1}，谢谢你们！", doc.count, yuan(doc.total)),
        fontSize = 13.sp,
        color = textSecondary,
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp),
    )

    // 当前与历史赞助者，分别按倒序排列。
    val active = doc.list.filter { it.active }.sortedByDescending { it.date ?: "" }
    val history = doc.list.filterNot { it.active }.sortedByDescending { it.date ?: "" }

    // 弹幕墙：当前赞助者弹幕。
    if (active.isNotEmpty()) {
        // The danmaku wall orders active sponsors by amount, largest first, while the list below
        // keeps date order.
        Danmaku(active.sortedByDescending { it.amount })
    } else {
        Text(
            tr("暂时没有在期的赞助"),
            fontSize = 13.sp,
            color = textSecondary,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }

    // 下方经典名单（当前活跃 / 历史）折叠收起，点开查看。
    Collapsible(tr("当前 {0} 位 · 历史 {1} 位", active.size, history.size)) {
        Column {
            sectionHead(textSecondary, tr("当前赞助 {0}", active.size))
            if (active.isEmpty()) Text(tr("暂时没有在期的赞助"), fontSize = 13.sp, color = textSecondary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            active.forEachIndexed { i, s -> SponsorRow(i + 1, s) }
            if (history.isNotEmpty()) {
                sectionHead(textSecondary, tr("历史赞助 {0}", history.size))
                // Only the first 20 history rows show until expanded; with 25 entries, 20 rows
                // appear and the button offers all 25.
                val shown = if (expandedState.value) history else history.take(20)
                shown.forEach { SponsorRow(99, it) }
                // The toggle appears only when there is something hidden, that is, more than 20
                // entries.
                if (history.size > 20) {
                    TextButton(
                        text = if (expandedState.value) tr("收起") else tr("查看全部 {0} 位", history.size),
                        onClick = { expandedState.value = !expandedState.value },
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                    )
                }
            }
            Spacer(Modifier.size(8.dp))
        }
    }
}
