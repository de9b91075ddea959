/*
 * Holds the beacon screen's fixed composable lambdas as fields of one object, so each lambda is
 * built once when the object initializes. Three are 18 dp Close icons tinted with dim, and one is
 * a column-scoped text block.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Close

internal object ComposableSingletonsBeaconUiKt {
    /**
     * The Close glyph is shared by all three icons, so only this tr-wrapped description tells
     * screen-reader users which action the button performs.
     */
    val lambda1899200091: @Composable (() -> Unit) = {
        Icon(
            imageVector = MiuixIcons.Close,
            contentDescription = tr("关闭"),
            modifier = Modifier.size(18.dp),
            tint = dim
        )
    }

    val lambda1425219430: @Composable (() -> Unit) = {
        Icon(
            imageVector = MiuixIcons.Close,
            contentDescription = tr("移除"),
            modifier = Modifier.size(18.dp),
            tint = dim
        )
    }

    val lambda653492864: @Composable (() -> Unit) = {
        Icon(
            imageVector = MiuixIcons.Close,
            contentDescription = tr("关闭推荐"),
            modifier = Modifier.size(18.dp),
            tint = dim
        )
    }

    /**
     * The ColumnScope receiver means this block only fits a column-style content slot. It states
     * that this build uploads no statistics.
     */
    val lambda536039441: @Composable (ColumnScope.() -> Unit) = {
        Text(
            text = tr("当前版本未启用统计与反馈后台（源码或本地构建），不会上传任何统计数据。"),
            modifier = Modifier.padding(16.dp),
            fontSize = 14.sp,
            lineHeight = 22.sp
        )
    }
}
