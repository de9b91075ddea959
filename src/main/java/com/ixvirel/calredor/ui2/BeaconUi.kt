/*
 * Draws the notices that BeaconHub supplies: a stack of dismissible banners and, for a named
 * position, one recommendation slot shown either as a card or as a single link line. Each view
 * reports itself to BeaconHub once when it appears. Clicks and dismissals also go back to
 * BeaconHub, which keeps the lists these views read. Banners draw nothing while BeaconHub is
 * disabled, and the slot views draw nothing while live voice changing is on.
 */
package com.ixvirel.calredor.ui2

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.BeaconHub

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 次要文字 / 图标的颜色。 */
internal val dim: Color
    /**
     * The getter is composable and reads the theme on every access, so the colour follows theme
     * changes; it can only be read during composition.
     */
    @Composable get() = MiuixTheme.colorScheme.onSurfaceVariantSummary

/**
 * 主页顶部的 banner 公告（[BeaconHub.banners]）：有链接的可点开，右侧关闭。
 * Beacon 未启用时列表为空，什么也不画。
 */
@Composable
fun BeaconBanners() {
    if (!BeaconHub.enabled) return
    val ctx = LocalContext.current
    // Loops over a copy of the banner list. key(n.id) ties each banner's effect to its id, so
    // closing one banner does not re-run noticeShown for the banners that move up.
    for (n in BeaconHub.banners.toList()) key(n.id) {
        // Keyed on the id, so the banner is reported once when it enters composition and not on
        // every recomposition.
        LaunchedEffect(n.id) { BeaconHub.noticeShown(n) }
        Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val url = n.url
                // Only banners that carry a url are clickable, and the click is recorded before
                // the viewer is started.
                Column(Modifier.weight(1f).clickable(enabled = url != null) {
                    BeaconHub.noticeClick(n, "open")
                    // runCatching keeps the page alive when no activity can open the link.
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }.padding(16.dp)) {
                    // A blank title or body is skipped, so a banner may carry only one of the two.
                    if (n.title.isNotBlank()) Text(n.title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    if (n.body.isNotBlank()) Text(n.body, color = dim, fontSize = 13.sp)
                }
                // 关闭只在本次会话内隐藏；是否再出由公告的 frequency 决定
                IconButton(onClick = { BeaconHub.banners.remove(n) }, content = ComposableSingletonsBeaconUiKt.lambda1899200091)
            }
        }
    }
}

/**
 * 某位置（"about"、"model_download"、"file_result"…）的推荐卡片：标题 + 说明，点开链接，右侧「关闭推荐」当日不再出。
 * 实时变声中（[liveOn]）不显示；Beacon 未启用、赞助者或没有该位置的槽时什么也不画。
 */
@Composable
fun BeaconSlotCard(position: String, liveOn: Boolean, modifier: Modifier = Modifier) {
    // Checked before the slot lookup, so nothing is looked up or reported as viewed while live
    // voice changing runs.
    if (liveOn) return
    // A null slot means there is nothing to show for this position.
    val s = BeaconHub.slot(position) ?: return
    val ctx = LocalContext.current
    // Reported once per slot id and position; a different item in the same position is reported
    // again.
    LaunchedEffect(s.id, position) { BeaconHub.slotViewed(s, position) }
    Card(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable { BeaconHub.openSlot(ctx, s) }.padding(16.dp)) {
                Text(s.title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                if (s.text.isNotBlank()) Text(s.text, color = dim, fontSize = 13.sp)
            }
            IconButton(onClick = { BeaconHub.dismissSlotItem(s, position) }, content = ComposableSingletonsBeaconUiKt.lambda653492864)
        }
    }
}

/**
 * 一行文字链接形式的推荐（如更新对话框底部的 "update"），右侧「移除」当日不再出。
 * 显示规则同 [BeaconSlotCard]。
 */
@Composable
fun BeaconSlotLink(position: String, liveOn: Boolean, modifier: Modifier = Modifier) {
    // Same rules and view reporting as BeaconSlotCard; only the layout differs, with the title as
    // a single primary-coloured line.
    if (liveOn) return
    val s = BeaconHub.slot(position) ?: return
    val ctx = LocalContext.current
    LaunchedEffect(s.id, position) { BeaconHub.slotViewed(s, position) }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            s.title,
            modifier = Modifier.weight(1f).clickable { BeaconHub.openSlot(ctx, s) },
            color = MiuixTheme.colorScheme.primary,
            fontSize = 13.sp,
            maxLines = 1,
        )
        IconButton(onClick = { BeaconHub.dismissSlotItem(s, position) }, content = ComposableSingletonsBeaconUiKt.lambda1425219430)
    }
}
