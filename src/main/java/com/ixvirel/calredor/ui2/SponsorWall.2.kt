package com.ixvirel.calredor.ui2

import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ixvirel.calredor.Prefs
import com.ixvirel.calredor.tr
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * sec is epoch seconds, so it is scaled to milliseconds for Date; zero or negative gives an empty
 * string instead of a 1970 date.
 */
private fun day(sec: Long, pat: String = "yyyy-MM-dd"): String =
    if (sec <= 0) "" else SimpleDateFormat(pat, Locale.getDefault()).format(Date(sec * 1000))

/** 按赞助金额档次取颜色，统一不透明 */
private fun tierColor(amount: Double): Color {
    // Thresholds are checked from highest down and the first match wins, so 60.0 falls in the 54.0
    // tier. Anything below 15.0 gets the grey default.
    val long = when {
        amount >= 151.2 -> 0xFFE0A030
        amount >= 103.2 -> 0xFFE0607A
        amount >= 54.0 -> 0xFF9A6CE0
        amount >= 28.2 -> 0xFF4C8DF0
        amount >= 15.0 -> 0xFF2FB39A
        else -> 0xFF8A94A6
    }
    return Color(long)
}

/**
 * Up to two decimals with trailing zeros dropped: 1234.5 becomes "¥1,234.5" and 20.0 becomes
 * "¥20", using default-locale separators.
 */
private fun yuan(v: Double): String = "¥" + DecimalFormat("#,##0.##").format(v)

/**
 * 赞助名单卡片；长按切换本机示例名单。
 */
@Composable
fun SponsorWall(content: @Composable () -> Unit = {}) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // 先读上次持久化缓存即时显示，协程中加载最新名单后替换
    var doc by remember {
        mutableStateOf(
            Prefs.main(ctx).getString("sponsors_json", null)?.let { parse(it) }
        )
    }
    var expanded by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val fetched = loadSponsors(ctx)
        // On a failed load the cached list stays on screen and only the failure flag is set.
        if (fetched != null) doc = fetched else failed = true
    }

    val textColor = MiuixTheme.colorScheme.onSurfaceVariantSummary
    var demo by remember { mutableStateOf(false) }   // 长按预览示例名单（本机临时，不入库不上传）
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
        SponsorCardContent(
            content = content, textColor = textColor,
            doc = (if (demo) sponsorDoc(6, null) else doc), failed = failed,
            expanded = expanded, onExpand = {
                if (doc != null) expanded = !expanded
            },
            avatars = null
        )
    }
}
