/*
 * Provides the link page's reusable composable pieces: the send and receive section titles, the
 * edit and paste icons, the Tailscale section wrapper and a spacer. The LazyItemScope lambdas are
 * used as lazy list item content, while the plain lambdas fill icon slots.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Edit
import top.yukonga.miuix.kmp.icon.extended.Paste
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object ComposableSingletonsLinkPageKt {
    val lambda1102262555: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(text = tr("发送"))
    }

    /**
     * At 20 dp and in the summary variant colour, this edit icon looks secondary next to the 22 dp
     * paste icon in the primary colour.
     */
    val lambda1473087354: @Composable (() -> Unit) = {
        Icon(
            imageVector = MiuixIcons.Edit,
            contentDescription = tr("编辑"),
            modifier = Modifier.size(20.dp),
            tint = MiuixTheme.colorScheme.onSurfaceVariantSummary
        )
    }

    val lambda868967188: @Composable (() -> Unit) = {
        Icon(
            imageVector = MiuixIcons.Paste,
            contentDescription = tr("粘贴"),
            modifier = Modifier.size(22.dp),
            tint = MiuixTheme.colorScheme.primary
        )
    }

    /**
     * Wraps LinkTailscaleSection so that it can be handed over as a lazy list item.
     */
    val lambda2025959264: @Composable (LazyItemScope.() -> Unit) = {
        LinkTailscaleSection()
    }

    val lambda2082237981: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(text = tr("接收"))
    }

    /**
     * Adds 24 dp of empty vertical space as a separate lazy item.
     */
    val lambda532046815: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(24.dp))
    }
}
