package com.ixvirel.calredor.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.tr
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * One sponsor or contributor row: avatar, name, remark, a metrics line, and for sponsors only the
 * amount.
 */
@Composable
private fun SponsorRow(rank: Int, sponsor: Sponsor) {
    // 头像: 进程级缓存命中直接渲染, 未命中按需拉取.
    val avatarBitmap = remember(sponsor.avatar) {
        // Seeding from the shared cache under its lock lets a cached avatar appear on the first
        // frame; keying on the avatar resets the state when it changes.
        mutableStateOf<ImageBitmap?>(synchronized(avatarCache) { avatarCache[sponsor.avatar] })
    }
    LaunchedEffect(sponsor.avatar) {
        // Fetches only on a cache miss. If the load yields null, the initial letter stays.
        if (avatarBitmap.value == null) avatarBitmap.value = loadAvatar(sponsor.avatar)
    }
    // 行内取配色.
    val subColor = MiuixTheme.colorScheme.onSurfaceVariantSummary

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // avatar circle
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(MiuixTheme.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            val ab = avatarBitmap.value
            if (ab != null) {
                Image(bitmap = ab, contentDescription = null, modifier = Modifier.size(38.dp), contentScale = ContentScale.Crop)
            } else {
                // An empty name gives an empty string here, leaving the circle blank.
                Text(text = sponsor.name.take(1), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.width(12.dp))

        // name + remark (+ per-contributor metrics) in one column so the amount
        // aligns to the first line and metrics sit under the remark.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = sponsor.name,
                fontSize = 15.sp,
                fontWeight = if (rank <= 3) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (sponsor.remark.isNotBlank()) {
                Text(
                    text = sponsor.remark,
                    fontSize = 12.sp,
                    color = subColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            val metrics: List<String> = if (sponsor.contributor) {
                // 贡献者仅显示提交次数.
                listOfNotNull(sponsor.commits.takeIf { it > 0 }?.let { tr("提交 {0} 次", it) })
            } else {
                // An empty formatted day drops that entry. The latest date is skipped when it
                // equals the first date, and the expiry shows only while active. For example, if
                // both dates match and the sponsor is inactive, only the first date remains.
                listOfNotNull(
                    day(sponsor.since, "yy-MM-dd").ifEmpty { null }?.let { tr("首次 {0}", it) },
                    day(sponsor.last, "yy-MM-dd").let { if (it.isEmpty() || sponsor.last == sponsor.since) null else it }?.let { tr("最近 {0}", it) },
                    day(sponsor.expire, "yy-MM-dd").let { if (it.isEmpty() || !sponsor.active) null else it }?.let { tr("有效至 {0}", it) },
                )
            }
            // Skipping an empty list avoids a blank line under the remark.
            if (metrics.isNotEmpty()) {
                // 单行横滑承载, 防压缩.
                Text(
                    text = metrics.joinToString(" · "),
                    fontSize = 11.sp,
                    color = subColor,
                    maxLines = 1,
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                )
            }
        }

        // This gap is kept even when no amount follows.
        Spacer(modifier = Modifier.width(8.dp))
        // 赞助者显示金额并按档位着色, 失效灰显; 贡献者不显示.
        if (!sponsor.contributor) Text(
            text = yuan(sponsor.amount),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = if (sponsor.active) tierColor(sponsor.amount) else subColor,
        )
    }
}
