/*
 * Builds the About screen and the helpers that open its outside links. A link is first checked
 * with QqLinks.channelWeb: matched channel links go to openQqWeb, which tries each installed QQ
 * package and then any handler, and everything else goes to the browser. AboutPage collects
 * Updater.state so that the update row's text and click action follow each state change. The
 * GitHub star count is shown from the value cached in Prefs, then replaced and re-cached when
 * fetchStars, run off the main thread, returns a number. Collapsible, InfoRow and Pill are small
 * layout pieces used only by this page.
 */
package com.ixvirel.calredor.ui2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.ixvirel.calredor.BeaconHub
import com.ixvirel.calredor.L
import com.ixvirel.calredor.MainViewModel
import com.ixvirel.calredor.Prefs
import com.ixvirel.calredor.QqLinks
import com.ixvirel.calredor.R
import com.ixvirel.calredor.tr
import com.ixvirel.calredor.update.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Returns nothing. Any failure message comes from openQqWeb or openBrowser, so callers cannot tell
 * whether the link opened.
 */
fun openUrl(ctx: Context, url0: String) {
    // 频道链接交给 QQ 唤起，其余链接直接用浏览器打开
    val web = QqLinks.channelWeb(url0)
    if (web != null) {
        openQqWeb(ctx, web)
        return
    }
    openBrowser(ctx, url0)
}

/** 用能处理该链接的应用打开网址；打不开时提示 */
private fun openBrowser(ctx: Context, url: String): Boolean {
    // runCatching turns any exception from startActivity, such as no matching activity, into false
    // instead of a crash. FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context.
    val ok = runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
    if (!ok) Toast.makeText(ctx, tr("没有可打开链接的应用"), Toast.LENGTH_SHORT).show()
    return ok
}

/**
 * 把频道网址加时间戳后交给 QQ 打开：先逐个点名已安装的 QQ，最后不指定包名交给系统选择。
 * 都失败时改用浏览器打开原网址；quietFail 时打不开也不弹提示。
 */
fun openQqWeb(ctx: Context, web: String, quietFail: Boolean = false): Boolean {
    // The current time in milliseconds is passed to QqLinks.forward, so each call builds a fresh
    // link from the same web address.
    val link = QqLinks.forward(web, System.currentTimeMillis())
    val pm = ctx.packageManager
    // getPackageInfo throws for a package that is not installed, and runCatching turns that into
    // false. The try order therefore follows QQ_PACKAGES, with missing ones dropped.
    val installed = QqLinks.QQ_PACKAGES.filter { pm.runCatching { getPackageInfo(it, 0) }.isSuccess }

    // 逐个点名唤起，最后一项 null 表示不指定包名；启动成功即返回
    for (pkg in installed + listOf<String?>(null)) {
        // A new intent is built each round, so a package set in one round never carries into the
        // next.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .apply { pkg?.let { setPackage(it) } }
        // 没有能处理该链接的应用就跳过
        if (runCatching { intent.resolveActivity(pm) }.getOrNull() == null) continue
        // Returns on the first successful start. The log resolves the intent again when pkg is
        // null, to name the app the system chose.
        if (runCatching { ctx.startActivity(intent) }.isSuccess) {
            L.i("加入频道：已唤起 QQ（${pkg ?: intent.resolveActivity(pm)?.packageName ?: "?"}）→ $web")
            return true
        }
    }
    // Reached only when every candidate was skipped or failed. ifEmpty keeps the installed list
    // readable in the log when no QQ package was found.
    L.i("加入频道：唤起 QQ 失败（已装 ${installed.ifEmpty { listOf("无") }.joinToString()}），改用浏览器打开网页 → $web")
    // quietFail：直接打开网页，失败时不弹提示；否则走 openBrowser
    return if (quietFail) runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    else openBrowser(ctx, web)
}

/** QQ 群：用 card 链接在 QQ 内打开群资料卡；失败时打开加群邀请链接 */
fun openQqGroup(ctx: Context) {
    // The card deep link only opens if some app handles its scheme. Otherwise startActivity
    // throws, ok is false, and the invite link goes through openUrl, so it may still be routed to
    // QQ when channelWeb matches it.
    val card = "mqqapi://card/show_pslcard?src_type=internal&version=1" +
        "&uin=123456789&card_type=group&source=qrcode"
    val ok = ctx.runCatching {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(card)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.isSuccess
    if (!ok) openUrl(ctx, "https://qm.qq.com/q/EXAMPLE")
}

/** 频道：打不开时复制频道号，并提示用户在 QQ 里搜索加入 */
fun openQqChannel(ctx: Context) {
    // quietFail = true suppresses openBrowser's generic toast, so only the clipboard hint below is
    // shown when every open attempt fails.
    if (openQqWeb(
            ctx,
            "https://pd.qq.com/qqweb/qunpro/share?_wv=3&_wwv=128&appChannel=share&attaContentID=00000000000000000000000000000000&biz=ka&businessType=9&from=246610&inviteCode=EXAMPLE&mainSourceId=share&subSourceId=others",
            quietFail = true,
        )
    ) return
    // The clipboard write is wrapped in runCatching, and the toast after it is shown whether or
    // not the copy succeeded.
    ctx.runCatching {
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(tr("频道号"), "ExampleChannel01"))
    }
    Toast.makeText(ctx, tr("已复制频道号 {0}，请在 QQ 里搜索加入", "ExampleChannel01"), Toast.LENGTH_LONG).show()
}

/**
 * Takes navigation callbacks from the caller and only invokes them; all update, link and sponsor
 * actions are handled here or in Updater, BeaconHub and the helpers above.
 */
@Composable
fun AboutPage(
    vm: MainViewModel,
    openLogs: () -> Unit,
    openMirrors: () -> Unit = {},
    openDisclaimer: () -> Unit = {},
    openRefs: () -> Unit = {},
    openPrivacy: () -> Unit = {},
    openFeedback: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // Delegated to the flow's state, so each new Updater state recomposes the title, summary and
    // click branch below.
    val upd by Updater.state.collectAsState()
    // 启动时检查更新的开关
    var autoCheck by remember { mutableStateOf(Updater.autoCheck(ctx)) }
    // 应用图标，取不到时不显示
    val bmp = remember {
        // Rendered once per page entry at 288×288 px. Any failure from getApplicationIcon or
        // toBitmap yields null, and the icon is skipped.
        runCatching {
            ctx.packageManager.getApplicationIcon(ctx.packageName)
                .toBitmap(288, 288).asImageBitmap()
        }.getOrNull()
    }
    // 进页时若还没检查过或上次失败，就检查一次
    LaunchedEffect(Unit) {
        // Runs once when the page enters composition and reads upd at that moment. A Latest,
        // Newer, Checking or Downloading state does not start a new check.
        if (upd is Updater.State.Idle || upd is Updater.State.Fail) Updater.check(ctx, true)
    }

    val subtleText = MiuixTheme.colorScheme.onSurfaceVariantSummary
    // Shared by every card so their 12 dp side insets match.
    val cardPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
    // GitHub star 数：先显示 Prefs 里缓存的上次值，进页再拉取刷新
    var stars by remember { mutableStateOf<Int?>(Prefs.main(ctx).getInt("gh_stars", -1).takeIf { it >= 0 }) }
    LaunchedEffect(Unit) {
        // Only a non-null result replaces the state and the cache. On failure the cached number
        // stays on screen.
        fetchStars()?.let { stars = it; Prefs.main(ctx).edit().putInt("gh_stars", it).apply() }
    }
    // 烟花彩蛋：值为待放次数，0 表示不显示
    var fireworksBurst by remember { mutableStateOf(0) }
    // Each tap on the icon adds one to the count, so three quick taps give Fireworks(3). The
    // finish callback resets it to 0, which removes Fireworks from composition.
    if (fireworksBurst > 0) Fireworks(fireworksBurst) { fireworksBurst = 0 }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        // Hero 块：icon + 名字 + 三个 pill（release / GitHub / Website）
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // indication = null turns off the ripple, so the hidden tap target gives no visual
            // hint.
            if (bmp != null) Image(
                bitmap = bmp,
                contentDescription = null,
                // 点图标放烟花彩蛋
                modifier = Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { fireworksBurst += 1 },
            )
            Spacer(Modifier.height(12.dp))
            Text("CalreDor", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                tr("安卓实时变声 · 直通游戏与通话麦克风"),
                color = subtleText, fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val scheme = MiuixTheme.colorScheme
                // 柔和版 pill：surface 底 + 着色文字
                fun tone(c: Color): Pair<Color, Color> {
                    // A background luminance below 0.5 counts as dark. With a dark theme, bg is
                    // 22% of the way from surface to c, and fg is c moved 25% toward white.
                    val isDark = scheme.background.luminance() < 0.5f
                    // 背景：surface 上叠 22%（深色）/ 14%（浅色）的强调色
                    val bg = lerp(scheme.surface, c, if (isDark) 0.22f else 0.14f)
                    // 文字：强调色向白（深色）偏 25% 或向黑（浅色）偏 15%
                    val fg = lerp(c, if (isDark) Color.White else Color.Black, if (isDark) 0.25f else 0.15f)
                    return bg to fg
                }
                // GitHub's accent is the onSurface color moved 20% toward primary, so it stays
                // near neutral but follows the theme.
                val accentGitHub = lerp(scheme.onSurface, scheme.primary, 0.2f)
                val accentWeb = lerp(Color(0xFF8E6CE0), scheme.primary, 0.35f)
                val (tagBg, tagFg) = tone(scheme.primary)
                val (ghBg, ghFg) = tone(accentGitHub)
                val (webBg, webFg) = tone(accentWeb)
                // The version text is a literal here, separate from the string in the device info
                // rows below, so both must be edited together.
                Pill(R.drawable.ic_tag, "v2.1.4-alpha.2", tagBg, tagFg, onClick = { openUrl(ctx, AboutLinks.RELEASE_TAG) })
                // Shows "★ n" once a count is known, otherwise the plain label.
                Pill(R.drawable.ic_github, stars?.let { "★ $it" } ?: "GitHub", ghBg, ghFg, onClick = { openUrl(ctx, "https://github.com/example-dev/CalreDor") })
                Pill(R.drawable.ic_globe, "Website", webBg, webFg, onClick = { openUrl(ctx, "https://calredor.example/") })
            }
        }

        SmallTitle(text = tr("版本信息"))
        Card(modifier = Modifier.fillMaxWidth().padding(cardPadding)) {
            // Progress uses integer math: got 512 of total 2048 gives 512*100/2048 = 25%. When
            // total is not positive, only the source is shown.
            val (updTitle, updSummary) = when (val s = upd) {
                Updater.State.Idle -> tr("检查更新") to tr("点此检查")
                Updater.State.Checking -> tr("检查更新") to tr("正在检查…")
                is Updater.State.Latest -> tr("已是最新版") to tr("最新发布 {0}", s.tag)
                is Updater.State.Newer -> tr("发现新版本 {0}", s.r.tag) to tr("点此查看更新内容")
                is Updater.State.Downloading -> tr("正在下载 {0}", s.r.tag) to (
                    if (s.total > 0) "${s.got * 100 / s.total}% · ${s.source}" else s.source)
                is Updater.State.Downloaded -> tr("{0} 已下载", s.r.tag) to tr("点此安装")
                is Updater.State.Fail -> tr("检查更新") to s.msg
            }
            // upd is read at click time. Newer, Downloading and Downloaded open the update dialog
            // through Updater.dialog, Checking ignores the tap, and Idle, Latest and Fail start a
            // new check.
            ArrowPreference(
                title = updTitle,
                summary = updSummary,
                onClick = {
                    when (upd) {
                        is Updater.State.Newer, is Updater.State.Downloading, is Updater.State.Downloaded ->
                            Updater.dialog.value = true
                        Updater.State.Checking -> {}
                        else -> Updater.check(ctx)
                    }
                },
            )
            // The change is saved and then checked again at once, so the row reflects the newly
            // chosen channel without leaving the page.
            var beta by remember { mutableStateOf(Updater.betaChannel(ctx)) }
            SwitchPreference(
                checked = beta,
                onCheckedChange = { beta = it; Updater.setBetaChannel(ctx, it); Updater.check(ctx) },
                title = tr("接收测试版"),
                summary = if (beta) tr("测试版通道：alpha / beta / rc 和正式版都会推送，新功能先到，可能不稳定")
                          else tr("稳定版通道：只推送正式版"),
            )
            // Only saves the preference; no check is started here.
            SwitchPreference(
                checked = autoCheck,
                onCheckedChange = { autoCheck = it; Updater.setAutoCheck(ctx, it) },
                title = tr("启动时检查"),
                summary = tr("关闭后仍会检查强制更新"),
            )
            // 下载镜像设置入口
            ArrowPreference(
                title = tr("下载镜像"),
                summary = tr("GitHub 不通时自动测速选择镜像"),
                onClick = openMirrors,
            )
            // 设备与版本信息默认折叠，只显示一行摘要
            val abis = Build.SUPPORTED_ABIS
            // SUPPORTED_ABIS lists the preferred ABI first. An empty array shows "-".
            val arch = abis.firstOrNull() ?: "-"
            // The summary packs system, device and ABI into one line; expanding shows the same
            // facts split into rows.
            Collapsible("Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL} · $arch") {
                InfoRow(tr("系统"), "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                InfoRow(tr("设备"), "${Build.MANUFACTURER} ${Build.MODEL}")
                InfoRow(tr("架构"), arch)
                InfoRow(tr("版本"), "2.1.4-alpha.2 (194)")
                // 版本号带 alpha/beta/rc 后缀就是测试版
                InfoRow(tr("构建"), "" + if ("2.1.4-alpha.2".contains(Regex("alpha|beta|rc", RegexOption.IGNORE_CASE))) tr("测试版") else tr("正式版"))
                InfoRow(tr("包名"), ctx.packageName)
            }
        }

        SmallTitle(text = tr("交流反馈"))
        Card(modifier = Modifier.fillMaxWidth().padding(cardPadding)) {
            // Tries the group card in QQ first, then the invite link; see openQqGroup.
            ArrowPreference(
                title = tr("加群交流"),
                summary = tr("加入MicMask用户交流Q群"),
                onClick = { openQqGroup(ctx) },
            )
            // Falls back to copying the channel name when QQ and the browser both fail; see
            // openQqChannel.
            ArrowPreference(
                title = tr("加入频道"),
                summary = tr("群满请加入频道{0}", "ExampleChannel01"),
                onClick = { openQqChannel(ctx) },
            )
            // 启用 BeaconHub 时提示可附带日志和截图，否则列出 QQ 群、频道与 GitHub Issues
            ArrowPreference(
                title = tr("反馈问题"),
                summary = if (BeaconHub.enabled) tr("描述问题，可附带日志和截图")
                          else tr("QQ 群 {0} · 频道 {1} · GitHub Issues", "123456789", "ExampleChannel01"),
                onClick = openFeedback,
            )
        }
        // 关于页展位
        BeaconSlotCard(
            "about",
            vm.state.collectAsState().value.liveOn,
            Modifier.fillMaxWidth().padding(cardPadding).padding(top = 12.dp),
        )

        SmallTitle(text = tr("支持开发"))

        // Controls SponsorDialog below. The dialog's dismiss callback sets it back to false.
        var showKudo by remember { mutableStateOf(false) }
        SponsorWall {
            // 链接为空时入口置灰并显示"即将开放"
            val link = "https://afdian.com/order/create?plan_id=00000000000000000000000000000000&product_type=0"
            // When the link is blank the row is disabled, shows the coming-soon summary, and the
            // click body does nothing.
            val ready = link.isNotBlank()
            ArrowPreference(
                title = tr("赞赏支持"),
                summary = when {
                    !ready -> tr("即将开放，感谢关注")
                    // Sponsor status is checked before enabled, so a sponsor sees the thank-you
                    // text whatever the other flag is.
                    BeaconHub.isSponsor -> tr("感谢支持！推广已隐藏")
                    BeaconHub.enabled -> tr("爱发电 · ¥5/月，赞助期内关闭推广")
                    else -> tr("爱发电 · ¥5/月，请作者喝杯奶茶")
                },
                onClick = {
                    if (ready) {
                        // 启用 BeaconHub 时弹赞助对话框，否则直接打开赞助页
                        if (BeaconHub.enabled) showKudo = true
                        else openUrl(ctx, link)
                    }
                },
                enabled = ready,
            )
        }
        // Composed outside SponsorWall on every pass; showKudo alone decides whether it appears.
        SponsorDialog(showKudo) { showKudo = false }

        SmallTitle(text = tr("其他"))
        Card(modifier = Modifier.fillMaxWidth().padding(cardPadding)) {
            // 匿名统计开关，仅 BeaconHub 启用时显示
            val beacon = com.ixvirel.calredor.BeaconHub
            // The analytics switch exists only while BeaconHub is enabled. Its checked value is
            // read straight from BeaconHub on each recomposition.
            if (beacon.enabled) {
                SwitchPreference(
                    checked = beacon.analytics,
                    onCheckedChange = { beacon.setAnalytics(it) },
                    title = tr("匿名统计"),
                    summary = if (beacon.analytics)
                        tr("已开：上报版本、机型、功能使用与崩溃信息，不含录音")
                    else
                        tr("已关：只上报基础统计（启动、公告与推荐的曝光点击）"),
                )
            }
            // The summary follows the same enabled flag that hides the analytics switch above.
            ArrowPreference(
                title = tr("隐私说明"),
                summary = if (beacon.enabled) tr("收集什么、不收集什么") else tr("当前版本未启用统计"),
                onClick = openPrivacy,
            )
            ArrowPreference(
                title = tr("免责声明"),
                summary = tr("版权归属、使用准则与隐私"),
                onClick = openDisclaimer,
            )
            // Only the first element of each REFS pair is shown, joined with " · ".
            ArrowPreference(
                title = tr("参考项目"),
                summary = AboutLinks.REFS.joinToString(" · ") { it.first },
                onClick = openRefs,
            )
        }

        // 底部署名
        Text(
            text = "© 2026 Example Dev · Made with AI & ❤️",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp),
            color = subtleText, fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Puts the label at the left and the value at the right. Top alignment keeps a wrapped value level
 * with its label's first line.
 */
@Composable
private fun InfoRow(k: String, v: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(k, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 14.sp)
        Text(v, fontSize = 14.sp, textAlign = TextAlign.End, modifier = Modifier.padding(start = 16.dp))
    }
}

/**
 * 可折叠容器：默认只显示 summary，点击整行展开内容。箭头旋转动画反映开/合状态。
 */
@Composable
fun Collapsible(summary: String, content: @Composable () -> Unit) {
    // rememberSaveable 让屏幕旋转后展开状态保留
    var open by rememberSaveable { mutableStateOf(false) }
    // Animates between 0° and 180° whenever open flips, turning the arrow over.
    val rotate by animateFloatAsState(
        targetValue = if (open) 180f else 0f, label = "fold",
    )
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = !open }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While open, the summary is replaced by the collapse label. Both are cut to one line
            // with an ellipsis so the arrow keeps its space.
            Text(
                text = if (open) tr("收起") else summary,
                modifier = Modifier.weight(1f),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // 向下箭头，展开时旋转 180°
            Text(
                text = "⌄",
                modifier = Modifier.padding(start = 8.dp).rotate(rotate),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 18.sp,
            )
        }
        // AnimatedVisibility removes content from composition after the collapse animation, so the
        // rows are rebuilt on each expand.
        AnimatedVisibility(visible = open) {
            Column(modifier = Modifier.padding(bottom = 8.dp)) { content() }
        }
    }
}

/** 读 GitHub 仓库公开接口的 star 数；无网/限流一律静默返回 null——关于页显示 "GitHub" 兜底 */
private suspend fun fetchStars(): Int? = withContext(Dispatchers.IO) {
    // Any exception, including bad JSON or no network, ends up as null through getOrNull.
    runCatching {
        val conn = (URL("https://api.github.com/repos/example-dev/CalreDor")
            .openConnection() as HttpURLConnection).apply {
            // Connect and read each wait up to 6000 ms before throwing.
            connectTimeout = 6000; readTimeout = 6000
            // GitHub's REST API expects a User-Agent header; the Accept value asks for its JSON
            // media type.
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("User-Agent", "CalreDor/2.1.4-alpha.2")
        }
        try {
            // A non-200 reply, such as a rate-limit response, returns null early; the finally
            // block still disconnects.
            if (conn.responseCode != 200) return@runCatching null
            // A missing field becomes -1 through optInt, and takeIf turns it into null like any
            // other failure. use closes the reader after the text is read.
            JSONObject(conn.inputStream.reader().use { it.readText() }).optInt("stargazers_count", -1).takeIf { it >= 0 }
        } finally {
            // Runs on both the success path and the early-return path.
            conn.disconnect()
        }
    }.getOrNull()
}

/**
 * Hero 区的小胶囊链接：图标 + 文字，底色和前景色由调用方传入；onClick 为 null 时不可点。
 */
@Composable
private fun Pill(
    icon: Int,
    text: String,
    bg: Color,
    fg: Color,
    onClick: (() -> Unit)? = null,
) {
    // RoundedCornerShape(50) is 50%, giving fully round ends. Clipping before background and
    // clickable keeps both the fill and the ripple inside the capsule, and padding comes last so
    // the touch area includes it.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 图标用 fg 着色，与文字一致
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = fg,
        )
        // Fixed gap between icon and text.
        Spacer(Modifier.width(4.dp))
        // Uses the same fg as the icon tint, so both follow tone's result.
        Text(text, color = fg, fontSize = 12.sp)
    }
}
