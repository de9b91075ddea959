/*
 * Holds top-level composable lambdas that capture nothing: page entries, section titles, hint
 * texts and icons, each passing its visible string through tr. The receiver type of each value
 * sets where it can be used. LazyItemScope values fit as lazy-list item content, ColumnScope
 * values fit as Card content, and plain ones fit icon or page slots. Because each is a top-level
 * val, callers get the same lambda instance on every recomposition.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.tr
import com.ixvirel.calredor.update.MirrorPage

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.icon.extended.Delete
import top.yukonga.miuix.kmp.icon.extended.Refresh
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 无捕获的 @Composable content lambda 常量 (子页面入口、标题、提示文字、图标)。
 */
internal val disclaimerPage: @Composable () -> Unit = { DisclaimerPage() }
internal val refsPage: @Composable () -> Unit = { RefsPage() }
internal val mirrorPage: @Composable () -> Unit = { MirrorPage() }
internal val privacyPage: @Composable () -> Unit = { PrivacyPage() }
/**
 * The content description goes through tr, so the accessibility label is translated along with the
 * visible text.
 */
internal val backIcon: @Composable () -> Unit =
    { Icon(MiuixIcons.Back, contentDescription = tr("返回")) }
/**
 * The LazyItemScope receiver lets this be passed straight as the content of an item in a lazy
 * list.
 */
internal val beaconBanners: @Composable LazyItemScope.() -> Unit =
    { BeaconBanners() }
internal val localTimbreTitle: @Composable LazyItemScope.() -> Unit =
    { SmallTitle(tr("本地音色")) }
internal val emptyCardText: @Composable ColumnScope.() -> Unit =
    { Text(tr("还没有音色。从下方仓库下载，或导入模型 zip。"), color = summary, modifier = Modifier.padding(16.dp)) }
/**
 * Passes emptyCardText as the Card's content, so that text's ColumnScope receiver is supplied by
 * Card. The spacing is PagePad outside the card and 16 dp inside it.
 */
internal val emptyCard: @Composable LazyItemScope.() -> Unit =
    { Card(Modifier.fillMaxWidth().padding(PagePad), content = emptyCardText) }
/**
 * Uses the theme's error color instead of summary, so this warning stands out from the ordinary
 * hints.
 */
internal val missingModelText: @Composable ColumnScope.() -> Unit =
    { Text(tr("还缺基础模型（HuBERT / RMVPE），音色暂时用不了：先在「设置 → 模型仓库」添加官方模型仓库，再下载任意一个音色。"), color = MiuixTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(16.dp)) }
internal val refreshIcon: @Composable () -> Unit =
    { Icon(MiuixIcons.Refresh, contentDescription = tr("刷新")) }
internal val moreTitle: @Composable LazyItemScope.() -> Unit = { SmallTitle(tr("更多")) }
internal val volumeTitle: @Composable LazyItemScope.() -> Unit =
    { SmallTitle(tr("音调与音量")) }
internal val timbreTitle: @Composable LazyItemScope.() -> Unit =
    { SmallTitle(tr("音色")) }
/**
 * The extra top padding adds to PagePad, so the gap above the note is PagePad plus 6 dp.
 */
internal val effectNote: @Composable LazyItemScope.() -> Unit =
    { Text(tr("AI 变声的「后期效果」选了「虚拟声卡」：这里的参数也会套到 AI 输出上，AI 变声中改动即时生效。"), color = summary, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(PagePad).padding(top = 6.dp)) }
/**
 * Same content as refreshIcon but a separate value, so editing one does not change the other.
 */
internal val refreshIconMenu: @Composable () -> Unit =
    { Icon(MiuixIcons.Refresh, contentDescription = tr("刷新")) }
internal val otherTitle: @Composable LazyItemScope.() -> Unit = { SmallTitle(tr("其他")) }
internal val packageInfoTitle: @Composable LazyItemScope.() -> Unit =
    { SmallTitle(tr("包信息")) }
/**
 * Uses a fixed 28 dp horizontal inset instead of PagePad.
 */
internal val addAudioHint: @Composable LazyItemScope.() -> Unit =
    { Text(tr("点「添加音频」选择多个 mp3（也支持 ogg/m4a/wav/flac），文件原样打包不转码。"), color = summary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 28.dp, vertical = 4.dp)) }
internal val removeIcon: @Composable () -> Unit =
    { Icon(MiuixIcons.Delete, contentDescription = tr("移除")) }
