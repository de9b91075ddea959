/*
 * Holds the TTS page's one delete icon lambda. Its red tint is fixed, so it does not change with
 * the theme colour scheme.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Delete

internal object ComposableSingletonsTtsPageKt {
    /**
     * No modifier is passed, so Icon's own default size applies.
     */
    val lambda515815271: @Composable (() -> Unit) = {
        Icon(
            imageVector = MiuixIcons.Delete,
            contentDescription = tr("删除"),
            tint = Color(0xFFE5484D)
        )
    }
}
