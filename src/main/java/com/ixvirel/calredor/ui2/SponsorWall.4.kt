package com.ixvirel.calredor.ui2

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.take
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.Colors
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 头像按 url 的进程级缓存。 */
private val avatarCache = HashMap<String, ImageBitmap>()

// 打赏胶囊：头像（缓存未命中时异步拉取）+ 头部 + 留言
@Composable
private fun DanmakuChip(s: Sponsor, held: Boolean = false) {
    // Seeds the state from the shared cache under its lock, so a cached avatar draws on first
    // frame; keying on the url resets the state when the sponsor changes.
    val bmp = remember(s.avatar) { mutableStateOf<ImageBitmap?>(synchronized(avatarCache) { avatarCache[s.avatar] }) }
    // Fetches only on a cache miss; the effect restarts when the url changes and is cancelled when
    // the chip leaves composition.
    LaunchedEffect(s.avatar) { if (bmp.value == null) bmp.value = loadAvatar(s.avatar) }
    val c = MiuixTheme.colorScheme
    val dark = c.background.luminance() < 0.5f
    // 贡献者用主色，其余按金额着色
    val tc = if (s.contributor) c.primary else tierColor(s.amount)
    // Dark themes take more of the tint (26% vs 16%) so the chip stands out from the surface.
    val bg = lerp(c.surface, tc, if (dark) 0.26f else 0.16f)
    val numColor = lerp(tc, if (dark) Color.White else Color.Black, 0.2f)
    // 按住时高亮
    val t by animateFloatAsState(if (held) 1f else 0f, label = "held")
    val two = twoLine(s)
    val shape = RoundedCornerShape(if (two) 22.dp else 50.dp)
    val imgSize = if (two) 34.dp else 24.dp
    // Everything held-related scales with t (0 to 1): at rest the border is 0 dp and fully
    // transparent.
    Row(
        Modifier
            .graphicsLayer {
                // Scaling in the graphics layer avoids relayout; t = 1 gives 1.06x.
                val sc = 1f + 0.06f * t // 微缩放
                scaleX = sc; scaleY = sc
            }
            .clip(shape)
            .background(lerp(bg, lerp(c.surface, tc, if (dark) 0.42f else 0.30f), t))
            .border(1.5.dp * t, tc.copy(alpha = t), shape)
            .padding(start = 3.dp, end = 12.dp, top = 3.dp, bottom = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(imgSize)
                .clip(CircleShape)
                .background(c.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            val image = bmp.value
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier.size(imgSize),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Without an image, the first character of the name stands in; an empty name shows
                // nothing.
                Text(s.name.take(1), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(6.dp))
        if (two) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // SponsorHead emits several bare Texts, so it needs this Row to sit on one
                    // line; in the one-line case the outer Row does that.
                    SponsorHead(s, c, numColor)
                }
                Text(
                    s.remark.take(30),
                    modifier = Modifier.widthIn(max = 260.dp),
                    color = c.onSurfaceVariantSummary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        } else {
            SponsorHead(s, c, numColor)
            if (s.remark.isNotBlank()) {
                Text("  ${s.remark}", color = c.onSurfaceVariantSummary, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

// 打赏胶囊头部：名字 + 金额 + 日期（贡献者不展示金额/日期）
@Composable
private fun SponsorHead(s: Sponsor, c: Colors, numColor: Color) {
    Text(s.name, color = c.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    if (!s.contributor) Text("  ${yuan(s.amount)}", color = numColor, fontSize = 12.sp, maxLines = 1)
    // A last of zero or less means no date, so none is shown.
    if (!s.contributor && s.last > 0) {
        Text("  ${day(s.last, "MM-dd")}", color = c.onSurfaceVariantSummary, fontSize = 11.sp, maxLines = 1)
    }
}
