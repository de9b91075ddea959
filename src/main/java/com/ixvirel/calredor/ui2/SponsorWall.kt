/*
 * Shows a card of sponsors and contributors, and a dialog that binds a paid order to this device.
 * On first composition SponsorWall parses the JSON cached in preferences so the card has data at
 * once. It then runs loadSponsors, which tries Beacon first and then each fallback address, saves
 * the raw JSON that parsed, and swaps the result into shared state. SponsorWallCardContent chooses
 * between the contributor tab, a loading, empty or failure message, and the current and past
 * sponsor lists. Current sponsors also scroll across Danmaku lanes, where per-frame loops move
 * Bullet positions. DanmakuChip and SponsorRow share avatars through the process-wide avatarCache
 * that loadAvatar fills.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.ixvirel.beacon.Beacon
import com.ixvirel.beacon.SponsorWall
import com.ixvirel.calredor.BeaconHub
import com.ixvirel.calredor.L
import com.ixvirel.calredor.Prefs
import com.ixvirel.calredor.tr
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.text.take
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.Colors
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Preference key for the raw sponsor JSON; SponsorWall and loadSponsors write the same literal
 * directly rather than through this constant.
 */
private const val KEY    = "sponsors_json"
private val avatars = HashMap<String, ImageBitmap>()

/** 上次缓存的赞助方案表（没拉过或解析失败就空） */
fun cachedPlans(ctx: Context): List<SponsorPlan> = try {
    // A missing preference or a missing "plans" array ends the function with an empty list through
    // the elvis return, without throwing.
    val a = Prefs.main(ctx).getString(KEY, null)
        ?.let { JSONObject(it).optJSONArray("plans") } ?: return emptyList()
    (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        // A missing price becomes 0.0, and a missing id becomes an empty string; the filter then
        // drops such entries, so every returned plan has a usable id for donateUrl.
        SponsorPlan(o.optString("id"), o.optString("title"), o.optDouble("price", 0.0), o.optString("desc"))
    }.filter { it.id.isNotBlank() }
} catch (_: Throwable) { emptyList() }

/** 头像：有 avatar 字段就用它；没有才由 QQ 号（5~12 位数字）拼 QQ 头像 URL，都没有返回空串。 */
private fun avatarOf(o: JSONObject): String {
    // An explicit avatar URL wins over a QQ number even when both fields are present.
    val direct = o.optString("avatar").takeIf { it.isNotBlank() }
    if (direct != null) return direct
    // Non-digits are stripped before the length check, so "12345-678" becomes "12345678" (8
    // digits) and still gets a QQ avatar URL.
    val qq = o.optString("qq").filter { it.isDigit() }
    if (qq.length in 5..12) return "https://q1.qlogo.cn/g?b=qq&nk=$qq&s=100"
    return ""
}

/**
 * Reads both the cached or fallback JSON and the output of wallJson; any exception during parsing
 * turns the whole result into null, which callers treat as "not usable".
 */
private fun parse(text: String): SponsorDoc? = try {
    val root = JSONObject(text)
    val arr = root.optJSONArray("sponsors")
    // When "sponsors" is absent the range is empty, so the arr!! inside the lambda is never
    // reached.
    val all = (0 until (arr?.length() ?: 0)).map { i ->
        val o = arr!!.getJSONObject(i)
        Sponsor(
            name = o.optString("name", "爱发电用户"),   // 缺名字时的默认显示名
            avatar = avatarOf(o),
            amount = o.optDouble("amount", 0.0),
            remark = o.optString("remark"),
            expire = o.optLong("expire", 0L),
            since = o.optLong("since", 0L),
            last = o.optLong("last", 0L),
            contributor = o.optString("kind") == "contributor",
        )
    }
    // Only non-contributor entries count as sponsors; they feed the default count and total and
    // the current and past lists.
    val list = all.filter { !it.contributor }
    // 贡献者：sponsors 里 kind=contributor 的条目 + contributors 数组。
    // 按名字（不分大小写）去重，前者优先。
    val oldArr = root.optJSONArray("contributors")
    val fromSponsors = all.filter { it.contributor }
    // Entries from the "contributors" array use the login and avatar_url keys that wallJson
    // writes, so a Beacon wall round-trips through this branch.
    val fromOld = (0 until (oldArr?.length() ?: 0)).map { i ->
        val o = oldArr!!.getJSONObject(i)
        Sponsor(
            name = o.optString("name").ifBlank { o.optString("login") },
            avatar = avatarOf(o).ifBlank { o.optString("avatar_url") },
            amount = 0.0,
            remark = o.optString("remark"),
            expire = 0L, since = 0L, last = 0L,
            contributor = true,
            contributions = o.optInt("contributions", 0),
        )
    }
    // Blank names are dropped before deduplication; for "Abc" in sponsors and "abc" in
    // contributors only the sponsors entry survives, because it comes first in the concatenation.
    val contributors = (fromSponsors + fromOld).filter { it.name.isNotBlank() }
        .distinctBy { it.name.lowercase() }
    // count and total from the root object take precedence; the fallbacks only apply when those
    // keys are absent.
    SponsorDoc(
        count = root.optInt("count", list.size),
        total = root.optDouble("total", list.sumOf { it.amount }),  // 缺省时按赞助者金额求和
        list = list,
        contributors = contributors,
    )
} catch (_: Throwable) { null }

/**
 * Blocking HTTP GET that returns the body only for status 200 and only when it is at most limit
 * bytes (2 MiB by default); non-200, oversize or any exception yields null. Callers run it on
 * Dispatchers.IO.
 */
private fun get(url: String, limit: Int = 2_097_152): ByteArray? = try {
    val c = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 8_000
        setRequestProperty("User-Agent", "CalreDor/2.1.4-alpha.2")
    }
    try {
        // On a non-200 status the error stream is closed before the connection is released in the
        // finally block.
        if (c.responseCode != 200) { c.errorStream?.close(); null }
        else c.inputStream.use { it.readBytes() }.takeIf { it.size <= limit }
    } finally { c.disconnect() }
} catch (_: Throwable) { null }

/** 把赞助墙序列化成缓存用的 JSON。 */
private fun wallJson(w: SponsorWall): String = JSONObject()
    .put("count", w.count).put("total", w.total)
    .put("plans", JSONArray().apply {
        // Plans are stored here so cachedPlans can later read them from the same preference entry
        // that parse reads sponsors from.
        w.plans.forEach { put(JSONObject().put("id", it.id).put("title", it.title)
            .put("price", it.price).put("desc", it.desc)) }
    })
    .put("sponsors", JSONArray().apply {
        // Null fields are written as empty strings or zero, which parse's opt* defaults then treat
        // as "none"; "kind" is what lets parse split contributors back out of the sponsors array.
        w.sponsors.forEach {
            put(JSONObject().put("kind", it.kind).put("name", it.name).put("avatar", it.avatar)
                .put("qq", it.qq ?: "").put("remark", it.remark ?: "")
                .put("amount", it.amount ?: 0.0).put("since", it.since)
                .put("last", it.last ?: 0L).put("expire", it.expire ?: 0L))
        }
    })
    .put("contributors", JSONArray().apply {
        // Written under login and avatar_url so parse's contributor branch picks up the name and
        // avatar fallbacks.
        w.contributors.forEach {
            put(JSONObject().put("login", it.login).put("name", it.name)
                .put("avatar_url", it.avatarUrl).put("html_url", it.htmlUrl)
                .put("contributions", it.contributions).put("remark", it.remark ?: ""))
        }
    })
    .toString()

/**
 * Converts seconds to milliseconds; zero or negative gives an empty string, which callers use as
 * the "no date" signal. The default pattern is zero-padded, so its strings sort chronologically
 * when compared as text.
 */
private fun day(sec: Long, pat: String = "yyyy-MM-dd"): String =
    if (sec <= 0) "" else SimpleDateFormat(pat, Locale.getDefault()).format(Date(sec * 1000))

/** 按赞助金额档次取颜色，统一不透明 */
private fun tierColor(amount: Double): Color {
    // Thresholds are checked from highest down and the first match wins: 100.0 fails 151.2 and
    // 103.2 and lands in the 54.0 tier; anything under 15.0 takes the last value.
    val long = when {
        amount >= 151.2 -> 0xFFE0A030
        amount >= 103.2 -> 0xFFE0607A
        amount >= 54.0 -> 0xFF9A6CE0
        amount >= 28.2 -> 0xFF4C8DF0
        amount >= 15.0 -> 0xFF2FB39A
        else -> 0xFF8A94A6
    }
    // Every constant carries a full alpha byte, so the resulting color is always opaque.
    return Color(long)
}

/**
 * Drops trailing zero decimals and groups thousands with the default locale's symbols: 200.0 gives
 * "¥200", 66.6 gives "¥66.6", 1234.5 gives "¥1,234.5".
 */
private fun yuan(v: Double): String = "¥" + DecimalFormat("#,##0.##").format(v)

/**
 * 赞助名单卡片；长按切换本机示例名单。
 */
@Composable
fun SponsorWall(content: @Composable () -> Unit = {}) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // 先读上次持久化缓存即时显示，协程中加载最新名单后替换
    val docState = remember {
        mutableStateOf(
            Prefs.main(ctx).getString("sponsors_json", null)?.let { parse(it) }
        )
    }
    var doc by docState
    val expanded = remember { mutableStateOf(false) }
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState

    // Runs once while the card stays in composition. A failed fetch only raises the failure flag
    // and keeps any cached doc, so the failure message appears only when nothing was cached.
    LaunchedEffect(Unit) {
        val fetched = loadSponsors(ctx)
        if (fetched != null) doc = fetched else failed = true
    }

    val textColor = MiuixTheme.colorScheme.onSurfaceVariantSummary
    // Toggled by the long press on the card; demo data replaces the shown list without touching
    // docState, so the real list comes back on exit.
    val demoState = remember { mutableStateOf(false) }   // 长按预览示例名单（本机临时，不入库不上传）
    var demo by demoState
    // 只读预览 demo：仅本机在界面上临时覆盖展示 + 弹提示
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
            .pointerInput(Unit) { detectTapGestures(onLongPress = {
                demo = !demo
                Toast.makeText(ctx,
                    if (demo) tr("预览示例名单（仅本机，非真实赞助）") else tr("已退出示例名单"),
                    Toast.LENGTH_SHORT).show()
            }) }
    ) {
        // The MutableState objects themselves are passed down so the content can read the demo,
        // doc and failure flags and toggle the history expansion.
        SponsorWallCardContent(
            header = content, textSecondary = textColor, showDemo = demoState,
            docState = docState, loadFailedState = failedState, expandedState = expanded,
        )
    }
}

private fun readIndex(state: MutableState<Int>) = state.value

private fun writeIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun writeIndexAndReturn(value: Int, state: MutableState<Int>) = writeIndex(state, value)

/**
 * Small section title inside the collapsible list, used for the current and past sponsor headings.
 */
@Composable
private fun sectionHead(color: androidx.compose.ui.graphics.Color, text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 2.dp),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = color,
    )
}

/**
 * 弹幕墙：赞助者按序号轮流分到最多 3 条弹道，空弹道不显示。
 */
@Composable
private fun Danmaku(sponsors: List<Sponsor>) {
    // Round-robin lane assignment: with 7 sponsors, lane 0 gets indices 0, 3, 6, lane 1 gets 1, 4
    // and lane 2 gets 2, 5; with 2 sponsors only two lanes remain.
    val lanes = List(3) { lane -> sponsors.filterIndexed { i, _ -> i % 3 == lane } }
        .filter { it.isNotEmpty() }
    // Shared by every lane, so a long press on any lane speeds up all of them.
    var fast by remember { mutableStateOf(false) }
    // Per-lane count of paused chips, keyed by position in the filtered lane list; any lane
    // holding a paused chip dims all lanes.
    val counts = remember { mutableStateMapOf<Int, Int>() }
    val anyLeft = (counts.values.sum() > 0)
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each later lane scrolls faster (26, 35, then 44 dp per second) and starts its first chip
        // further right (0, 28, then 56 dp), so lanes do not move in lockstep.
        lanes.forEachIndexed { idx, list ->
            DanmakuLane(
                list, 26f + idx * 9f, (idx * 28).dp,
                fast, { fast = it },
                anyLeft, { counts[idx] = it },
            )
        }
    }
}

// 打赏胶囊：头像（缓存未命中时异步拉取）+ 头部 + 留言
@Composable
private fun DanmakuChip(s: Sponsor, held: Boolean = false) {
    // Seeds the bitmap from the shared cache keyed by URL; remember(s.avatar) resets it when the
    // chip shows a different sponsor.
    val bmp = remember(s.avatar) { mutableStateOf<ImageBitmap?>(synchronized(avatarCache) { avatarCache[s.avatar] }) }
    // Only fetches on a cache miss; a URL that failed before is cached as null, and loadAvatar
    // returns that null without another download.
    LaunchedEffect(s.avatar) { if (bmp.value == null) bmp.value = loadAvatar(s.avatar) }
    val c = MiuixTheme.colorScheme
    // A background luminance under 0.5 counts as a dark theme, which gets a stronger tier tint
    // (0.26 instead of 0.16).
    val dark = c.background.luminance() < 0.5f
    // 贡献者用主色，其余按金额着色
    val tc = if (s.contributor) c.primary else tierColor(s.amount)
    val bg = lerp(c.surface, tc, if (dark) 0.26f else 0.16f)
    // Amount text is the tier color pulled 20% toward white in dark themes or toward black in
    // light ones.
    val numColor = lerp(tc, if (dark) Color.White else Color.Black, 0.2f)
    // 按住时高亮
    val t by animateFloatAsState(if (held) 1f else 0f, label = "held")
    // A trimmed remark longer than 12 characters switches the chip to two lines, with a larger
    // avatar and a smaller corner radius.
    val two = twoLine(s)
    val shape = RoundedCornerShape(if (two) 22.dp else 50.dp)
    val imgSize = if (two) 34.dp else 24.dp
    Row(
        Modifier
            .graphicsLayer {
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
                // Without a bitmap the circle shows the first character of the name; an empty name
                // leaves it blank.
                Text(s.name.take(1), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(6.dp))
        if (two) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SponsorHead(s, c, numColor)
                }
                // In the two-line layout the remark is cut to 30 characters and capped at 260dp
                // wide, with an ellipsis past that.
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
            // In the single-line layout a short remark follows the head on the same line,
            // separated by two spaces.
            if (s.remark.isNotBlank()) {
                Text("  ${s.remark}", color = c.onSurfaceVariantSummary, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

// 打赏胶囊头部：名字 + 金额 + 日期（贡献者不展示金额/日期）
@Composable
private fun SponsorHead(s: Sponsor, c: Colors, numColor: Color) {
    // Emits its texts straight into the caller's Row, so the name, amount and date sit side by
    // side.
    Text(s.name, color = c.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    if (!s.contributor) Text("  ${yuan(s.amount)}", color = numColor, fontSize = 12.sp, maxLines = 1)
    // The date is shown only for sponsors with a recorded last payment, as month and day.
    if (!s.contributor && s.last > 0) {
        Text("  ${day(s.last, "MM-dd")}", color = c.onSurfaceVariantSummary, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * rank only controls weight: ranks 1 to 3 are bold, and callers pass 99 for past sponsors and
 * contributors to keep them normal.
 */
@Composable
private fun SponsorRow(rank: Int, sponsor: Sponsor) {
    // 头像: 进程级缓存命中直接渲染, 未命中按需拉取.
    val avatarBitmap = remember(sponsor.avatar) {
        // Same avatar pattern as the chip: read the process cache first and fetch only when the
        // cache has no bitmap.
        mutableStateOf<ImageBitmap?>(synchronized(avatarCache) { avatarCache[sponsor.avatar] })
    }
    LaunchedEffect(sponsor.avatar) {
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
            // Contributors show a commit count only when it is above zero. Sponsors show the first
            // date; the latest date only when it differs from the first; and the expiry only while
            // still active. A sponsor with since equal to last therefore shows just "first" and,
            // if active, "valid until".
            val metrics: List<String> = if (sponsor.contributor) {
                // 贡献者仅显示提交次数.
                listOfNotNull(sponsor.contributions.takeIf { it > 0 }?.let { tr("提交 {0} 次", it) })
            } else {
                listOfNotNull(
                    day(sponsor.since, "yy-MM-dd").ifEmpty { null }?.let { tr("首次 {0}", it) },
                    day(sponsor.last, "yy-MM-dd").let { if (it.isEmpty() || sponsor.last == sponsor.since) null else it }?.let { tr("最近 {0}", it) },
                    day(sponsor.expire, "yy-MM-dd").let { if (it.isEmpty() || !sponsor.active) null else it }?.let { tr("有效至 {0}", it) },
                )
            }
            // The joined metrics stay on one line and scroll sideways instead of wrapping or
            // squeezing the amount column.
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

        // Expired sponsors keep their amount but in the secondary text color instead of the tier
        // color.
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

// 内存头像缓存：列表 item 重建时不必重新下载、解码
private val avatarCache = java.util.HashMap<String, androidx.compose.ui.graphics.ImageBitmap?>()

/** 拉取赞助名单：先走 Beacon，失败再依次试 AboutLinks.SPONSORS；成功的原始 JSON 写入缓存，全部失败返回 null。 */
private suspend fun loadSponsors(ctx: Context): SponsorDoc? {
    // 优先：Beacon 启用时拉取 SponsorWall，再转回 JSON 字符串交给 parse，持久化的也是这份 JSON。
    if (BeaconHub.enabled) {
        // Suspends until Beacon's callback delivers a wall or null; the isActive check skips
        // resuming once the coroutine has been cancelled.
        val wall = suspendCancellableCoroutine<SponsorWall?> { c ->
            Beacon.fetchSponsors { w -> if (c.isActive) c.resume(w) }
        }
        if (wall != null) {
            // Converting to JSON lets both sources share one parser and one cache format; the
            // cache is written only after parse succeeds, so the stored text always parsed at
            // least once.
            val json = wallJson(wall)
            parse(json)?.let {
                Prefs.main(ctx).edit().putString("sponsors_json", json).apply()
                return it
            }
        }
    }
    // 降级：依次尝试 AboutLinks.SPONSORS 中的地址
    return withContext(Dispatchers.IO) {
        // Addresses are tried in order; a failed download or a body that does not parse moves on
        // to the next, and the first one that parses is saved and returned.
        for (u in AboutLinks.SPONSORS) {
            val b = get(u) ?: continue
            val s = String(b, Charsets.UTF_8)
            parse(s)?.let {
                Prefs.main(ctx).edit().putString("sponsors_json", s).apply()
                return@withContext it
            }
        }
        // Every source failed; returning null makes SponsorWall raise the failure flag while
        // keeping whatever doc it already shows.
        L.w("赞赏墙：名单拉取失败，用缓存")
        null
    }
}

/** 拉取头像并解码：≤4MB；下采样降内存；进程内缓存。 */
private suspend fun loadAvatar(url: String): androidx.compose.ui.graphics.ImageBitmap? {
    // Blank URLs return null without touching the cache, so chips with no avatar never trigger a
    // download.
    if (url.isBlank()) return null
    // containsKey rather than a null check, so a URL cached as null after an earlier failure also
    // returns early.
    synchronized(avatarCache) { if (avatarCache.containsKey(url)) return avatarCache[url] }
    val bmp = withContext(Dispatchers.IO) {
        // Avatars may be up to 4 MiB, twice the default download limit.
        val b = get(url, limit = 4 * 1024 * 1024) ?: return@withContext null
        // 下采样：在两边都不低于 96px 的前提下按 2 的幂尽量缩小
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only pass fills in the image's width and height without allocating pixels;
        // undecodable bytes leave them negative, the loop below never runs and sample stays 1.
        android.graphics.BitmapFactory.decodeByteArray(b, 0, b.size, bounds)
        var sample = 1
        // Doubles the sample while both halved sides stay at least 96px: a 400x300 image passes at
        // 2 (200x150), fails at 4 (100x75), so it decodes at 200x150.
        while (bounds.outWidth / (sample * 2) >= 96 && bounds.outHeight / (sample * 2) >= 96) sample *= 2
        val opts = android.graphics.BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = android.graphics.Bitmap.Config.RGB_565  // 565 省一半内存
        }
        // A null decode result falls through as null and is cached like any other failure.
        android.graphics.BitmapFactory.decodeByteArray(b, 0, b.size, opts)?.asImageBitmap()
    }
    synchronized(avatarCache) { avatarCache[url] = bmp }   // 失败也缓存 null，别每次重试
    return bmp
}

/**
 * Builds a fresh demo list at every call, with times relative to the current clock, so the preview
 * always has both current and expired entries.
 */
private fun demoDoc(): SponsorDoc {
    val now = System.currentTimeMillis() / 1000
    // 演示数据：32 位赞助人（含无留言的），外加 3 个置顶
    val names = listOf(
        "小鹿乱撞","夜猫子阿杰","Kirito","柠檬不酸","momo","一只咸鱼","星河长明",
        "阿乌","Lumi","南瓜粥","今天也要早睡","风铃","Echo","芝士奶盖",
        "老王隔壁的","Neko","白开水","七月","Rain","橘子汽水","不吃香菜",
        "阿狸","Moonlight","冰美式","鱼丸粗面","Sakura","晚风","十一",
        "Pixel","蓝莓派","云朵","Tofu",
    )
    val msgs = listOf(
        "开黑必备，支持！", "亚托莉太可爱了", "", "希望出更多男声", "",
        "加油作者", "用来整蛊室友哈哈", "", "催更 iOS 版", "",
    )
    val amounts = listOf(200.0, 128.0, 66.6, 50.0, 30.0, 20.0, 18.8, 10.0, 6.0, 5.0)
    // The first three names get double amounts (400, 256, 133.2). Indices 0 to 6 expire 30 down to
    // 24 days from now and count as current; the rest expired i+3 days ago. The list is finally
    // sorted by amount, highest first.
    val sponsors = names.mapIndexed { i, name ->
        Sponsor(
            name = name, avatar = "",
            amount = amounts[i % 10] * (if (i < 3) 2 else 1),
            remark = msgs[i % msgs.size],
            expire = if (i < 7) now + (30 - i) * 86400L else now - (i + 3) * 86400L,
            since = now - (40 + i * 5) * 86400L,
            last = now - (if (i >= 7) i + 33 else i) * 86400L,  // i≥7 的最近赞助时间再往前推 33 天
        )
    }.sortedByDescending { it.amount }
    // Three pinned contributor entries with no amount, so the demo also shows the contributor tab.
    val pins = listOf("Maplewood" to "维护者", "Kirito" to "修了一个注入 bug", "Lumi" to "英文翻译")
        .map { Sponsor(it.first, "", 0.0, it.second, contributor = true) }
    // count and total cover only the sponsor list, matching what parse derives for real data.
    return SponsorDoc(sponsors.size, sponsors.sumOf { it.amount }, sponsors, pins)
}

// Draws the sponsor card body: the header, a divider, the demo hint,
// the supporter and contributor tabs, and the active and past lists.
// Members used here but declared elsewhere:
// Collapsible(title, content).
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
    // Thin divider under the header, drawn as a 0.5dp box in the secondary text color at 25%
    // alpha.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(0.5.dp)
            .background(textSecondary.copy(alpha = 0.25f))
    )
    // The demo list replaces the real doc only for display; docState is never written here.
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
    // The tab row appears only when contributors exist; otherwise the sponsor view is shown
    // regardless of contribTab.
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

    // The contributor view returns early, so the sponsor summary and lists below are skipped while
    // this tab is selected.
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
                doc.contributors.forEach { SponsorRow(99, it) }
                Spacer(Modifier.size(8.dp))
            }
        }
        return@SponsorWallCardContent
    }
    // The message is chosen in order: a loaded doc with no sponsors invites the first one; no doc
    // after a failed fetch reports the failure; otherwise the fetch is still running.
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
        // Sorted by amount before lane assignment, so the three largest current sponsors lead
        // lanes 0, 1 and 2.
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
            // Ranks start at 1, so the three most recent current sponsors are bold.
            active.forEachIndexed { i, s -> SponsorRow(i + 1, s) }
            if (history.isNotEmpty()) {
                sectionHead(textSecondary, tr("历史赞助 {0}", history.size))
                // Past sponsors are capped at 20 until expanded; expandedState lives in
                // SponsorWall, so the choice survives recomposition of this content.
                val shown = if (expandedState.value) history else history.take(20)
                shown.forEach { SponsorRow(99, it) }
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

/**
 * Shared by the chip layout and the lane height so both agree on which chips take two lines.
 */
private fun twoLine(s: Sponsor) = s.remark.trim().length > 12

/**
 * 弹幕带：赞助者弹幕从右向左滚过，点一下停住或放行，长按时通过 onFast 报告加速。
 */
@Composable
private fun DanmakuLane(
    items: List<Sponsor>,
    speedDp: Float,
    lead: Dp,
    fast: Boolean,
    onFast: (Boolean) -> Unit,
    dim: Boolean,
    onHeld: (Int) -> Unit,
) {
    val d = LocalDensity.current
    // Minimum horizontal gap between consecutive chips, in pixels.
    val edgePx = with(d) { 12.dp.toPx() }
    val speedPx = with(d) { speedDp.dp.toPx() }
    // Position of the first chip to spawn, staggered per lane by the lead passed in from Danmaku.
    val lanePx = with(d) { lead.toPx() }

    // Measured lane width in pixels; nothing spawns while it is still 0.
    var laneW by remember { mutableStateOf(0) }
    val bullets = remember { mutableStateListOf<Bullet>() }
    // The frame loop below runs for as long as items stay the same, so it reads the latest fast
    // and onHeld through these holders instead of the values captured when it started.
    val fastNow by rememberUpdatedState(fast)
    val onHeldNow by rememberUpdatedState(onHeld)
    // Target alpha for the dimming overlay while another lane holds a paused chip.
    val dimAlpha by animateFloatAsState(if (dim) 0.72f else 0f, label = "dim")
    val bgc = MiuixTheme.colorScheme.surface

    // A new items list restarts the loop and clears the lane, so old bullets never mix with the
    // new list.
    LaunchedEffect(items) {
        bullets.clear()
        var prev = 0L
        var spawnRight: Float? = lanePx
        var seq = 0L
        var idx = 0
        var lastCount = 0
        while (true) {
            withFrameNanos { now ->
                var dt = if (prev == 0L) 0f else (now - prev) / 1e9f
                prev = now
                // dt becomes a pixel distance: at 26dp per second and a density of 3 that is 78px
                // per second, about 1.3px per 60fps frame, or 6.5px while fast.
                dt *= speedPx * if (fastNow) 5f else 1f

                val nowMs = System.currentTimeMillis()
                bullets.forEach {
                    // A paused chip resumes on its own 5 seconds after it was paused.
                    if (it.paused && nowMs - it.pauseAt > 5000) it.paused = false
                    if (!it.paused) it.x -= dt
                }
                // A moving chip is removed once it has fully left the left edge; unmeasured chips
                // (w 0) and paused chips stay.
                bullets.removeAll { !it.paused && it.w > 0 && it.x + it.w < 0 }

                // The held count is reported only when it changes, so the parent's map is not
                // written every frame.
                val held = bullets.count { it.paused }
                if (held != lastCount) {
                    lastCount = held
                    onHeldNow(held)
                }

                // 条目少于 4 个时把间距拉开，让它们大致铺满半条带。
                val far = spawnRight
                // A null spawnRight means the next spawn point must be derived from the newest
                // chip; that waits until the chip has a measured width.
                if (far == null) {
                    val back = bullets.lastOrNull()
                    if (back == null) {
                        // Empty lane: the next chip enters at the right edge.
                        spawnRight = laneW.toFloat()
                    } else if (back.w > 0) {
                        // With fewer than 4 items the gap grows to half the lane divided by the
                        // item count: a 1000px lane with 2 items gets a 250px gap, used when it
                        // exceeds the 12dp minimum.
                        val cramped = if (items.size < 4) laneW * 0.5f / items.size else 0f
                        spawnRight = back.x.coerceAtLeast(-1e6f) + back.w +
                            edgePx.coerceAtLeast(cramped)
                    }
                } else {
                    // A known spawn point moves left with the chips, so the gap behind the newest
                    // chip is kept.
                    spawnRight = far - dt
                }

                val x = spawnRight
                // A chip spawns once its start point has scrolled inside the lane; items repeat
                // forever through idx % items.size.
                if (laneW > 0 && x != null && x < laneW) {
                    bullets += Bullet(seq++, items[idx % items.size], x)
                    idx++
                    spawnRight = null
                }
            }
        }
    }

    val twoLines = items.any { twoLine(it) }
    // One lane height fits every chip: 50dp if any item takes two lines, otherwise 33dp.
    val h = if (twoLines) 50f else 33f

    Box(
        Modifier
            .fillMaxWidth()
            .height(h.dp)
            .clipToBounds()
            .onSizeChanged { laneW = it.width }
            .pointerInput(Unit) {
                // A long press turns on fast mode, and onPress clears it when the finger lifts, so
                // the lane stays fast only while held.
                detectTapGestures(
                    onLongPress = { onFast(true) },
                    onPress = {
                        tryAwaitRelease()
                        onFast(false)
                    },
                    onTap = { pos ->
                        // 点中就停住、再点放行；优先命中已停住的那条。
                        (
                            bullets.lastOrNull { b -> b.paused && pos.x >= b.x && pos.x <= b.x + b.w }
                                ?: bullets.lastOrNull { b -> pos.x >= b.x && pos.x <= b.x + b.w }
                            )
                            ?.also { b ->
                                b.paused = !b.paused
                                b.pauseAt = System.currentTimeMillis()
                            }
                    },
                )
            },
    ) {
        // key(b.id) keeps each chip's remembered avatar and animation with its bullet as others
        // are removed from the front of the list.
        bullets.forEach { b ->
            key(b.id) {
                // The offset lambda reads x during placement, so per-frame movement only re-places
                // the chip without recomposing it; the measured width is written back to the
                // bullet for spawning, removal and tap hits.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .wrapContentWidth(Alignment.Start, unbounded = true)
                        // 暂停的那条叠在上面。
                        .zIndex(if (b.paused) 1f else 0f)
                        .offset { IntOffset(b.x.toInt(), 0) }
                        .onSizeChanged { b.w = it.width },
                ) { DanmakuChip(b.s, b.paused) }
            }
        }

        // 变暗遮罩：盖住普通弹幕（zIndex 0.5），停住的那条（zIndex 1）留在上面。
        if (dimAlpha > 0f) {
            // The overlay sits at zIndex 0.5, between moving chips at 0 and paused chips at 1.
            Box(
                Modifier
                    .matchParentSize()
                    .zIndex(0.5f)
                    .background(bgc.copy(alpha = dimAlpha)),
            )
        }
    }
}

// Top-level helper of the SponsorWall screen: rethrows a throwable without declaring it.

@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> Throwable.rethrow(): Nothing = throw this as T

/**
 * 赞助对话框（仅 Beacon 启用时由关于页弹出）：按方案去爱发电下单；付款后填订单号绑定本机，
 * 绑定成功后赞助期内不显示推广。
 */
@Composable
fun SponsorDialog(show: Boolean, onDismiss: () -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The binding request runs in this scope, which is tied to the dialog's composition.
    val scope = rememberCoroutineScope()
    var orderNo by remember { mutableStateOf("") }
    var binding by remember { mutableStateOf(false) }
    WindowDialog(
        show = show,
        title = tr("赞助支持"),
        summary = tr("在爱发电下单后，把订单号填在下面绑定本机。"),
        onDismissRequest = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // 没缓存到方案表时只给一个不带 plan 的下单入口
            val plans = remember { cachedPlans(ctx) }
            // Without cached plans there is a single order button with no plan id.
            if (plans.isEmpty()) TextButton(tr("去爱发电"), { openUrl(ctx, BeaconHub.donateUrl(null)) }, Modifier.fillMaxWidth())
            plans.forEach { p ->
                TextButton(tr("{0} · {1}", p.title, yuan(p.price)), { openUrl(ctx, BeaconHub.donateUrl(p.id)) }, Modifier.fillMaxWidth())
            }
            TextField(orderNo, { orderNo = it }, Modifier.fillMaxWidth(), label = tr("订单号"), singleLine = true)
            TextButton(
                if (binding) tr("绑定中…") else tr("绑定"),
                {
                    // Setting binding first disables the button and changes its label until the
                    // request finishes.
                    binding = true
                    scope.launch {
                        // bindSponsor 会阻塞等回调（最多 20 秒），放到 IO 线程
                        val r = withContext(Dispatchers.IO) { BeaconHub.bindSponsor(orderNo) }
                        binding = false
                        // An empty code means success; until is in milliseconds, so it is divided
                        // by 1000 before day(), which expects seconds.
                        if (r.code.isEmpty()) {
                            Toast.makeText(ctx, tr("绑定成功，赞助有效至 {0}", day(r.until / 1000)), Toast.LENGTH_SHORT).show()
                            onDismiss()
                        } else Toast.makeText(ctx, tr("绑定失败：{0}", r.code), Toast.LENGTH_SHORT).show()
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !binding && orderNo.isNotBlank(),
                colors = ButtonDefaults.textButtonColorsPrimary(),
            )
        }
    }
}

/** 赞助者或贡献者一条；时间均为秒（0 = 无）。 */
internal data class Sponsor(
    val name: String,
    val avatar: String,
    val amount: Double,
    val remark: String,
    val expire: Long = 0L,
    val since: Long = 0L,
    val last: Long = 0L,
    val contributor: Boolean = false,
    val contributions: Int = 0,
) {
    /** 赞助期内：到期时间还没过 */
    val active: Boolean get() = expire > System.currentTimeMillis() / 1000
    /** 排序用：最近一次赞助的日期，没有为 null */
    val date: String? get() = day(last).ifEmpty { null }
}

/** 名单：count / total 只算赞助者。 */
internal data class SponsorDoc(val count: Int, val total: Double, val list: List<Sponsor>, val contributors: List<Sponsor>)

/** 赞助方案（爱发电 plan）。 */
data class SponsorPlan(val id: String, val title: String, val price: Double, val desc: String)

/** 弹幕带上的一条：x、paused 是快照状态，改了才会重新摆放、叠放。 */
private class Bullet(val id: Long, val s: Sponsor, x: Float) {
    /**
     * Snapshot-backed, so changing it re-runs the offset placement of this chip.
     */
    var x by mutableFloatStateOf(x)
    /**
     * Snapshot-backed so the chip's highlight and zIndex follow it; the lane's tap handler toggles
     * it and the frame loop clears it after 5 seconds.
     */
    var paused by mutableStateOf(false)
    /**
     * Measured width in pixels, written from onSizeChanged; 0 means not yet measured, which holds
     * back spawning behind it and removal.
     */
    var w = 0
    /**
     * Wall-clock milliseconds of the last tap, used for the 5-second auto-release.
     */
    var pauseAt = 0L
}
