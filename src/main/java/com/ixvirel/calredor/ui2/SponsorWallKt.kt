package com.ixvirel.calredor.ui2

import android.content.Context
import androidx.compose.ui.graphics.asImageBitmap
import com.ixvirel.beacon.Beacon
import com.ixvirel.beacon.SponsorWall
import com.ixvirel.calredor.BeaconHub
import com.ixvirel.calredor.L
import com.ixvirel.calredor.Prefs
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// 内存头像缓存：列表 item 重建时不必重新下载、解码
private val avatarCache = java.util.HashMap<String, androidx.compose.ui.graphics.ImageBitmap?>()

/** 拉取赞助名单：先走 Beacon，失败再依次试 AboutLinks.SPONSORS；成功的原始 JSON 写入缓存，全部失败返回 null。 */
private suspend fun loadSponsors(ctx: Context): SponsorDoc? {
    // 优先：Beacon 启用时拉取 SponsorWall，再转回 JSON 字符串交给 parse，持久化的也是这份 JSON。
    if (BeaconHub.enabled) {
        val wall = suspendCancellableCoroutine<SponsorWall?> { c ->
            Beacon.fetchSponsors { w -> if (c.isActive) c.resume(w) }
        }
        if (wall != null) {
            val json = wallJson(wall)
            // Only JSON that parses is persisted, so the stored copy is always parseable.
            parse(json)?.let {
                Prefs.main(ctx).edit().putString("sponsors_json", json).apply()
                return it
            }
        }
    }
    // 降级：依次尝试 AboutLinks.SPONSORS 中的地址
    return withContext(Dispatchers.IO) {
        for (u in AboutLinks.SPONSORS) {
            // A failed fetch moves on to the next address.
            val b = get(u) ?: continue
            val s = String(b, Charsets.UTF_8)
            parse(s)?.let {
                Prefs.main(ctx).edit().putString("sponsors_json", s).apply()
                return@withContext it
            }
        }
        L.w("赞赏墙：名单拉取失败，用缓存")
        null
    }
}

/** 拉取头像并解码：≤4MB；下采样降内存；进程内缓存。 */
private suspend fun loadAvatar(url: String): androidx.compose.ui.graphics.ImageBitmap? {
    if (url.isBlank()) return null
    synchronized(avatarCache) { if (avatarCache.containsKey(url)) return avatarCache[url] }
    val bmp = withContext(Dispatchers.IO) {
        val b = get(url, limit = 4 * 1024 * 1024) ?: return@withContext null
        // 下采样：在两边都不低于 96px 的前提下按 2 的幂尽量缩小
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(b, 0, b.size, bounds)
        var sample = 1
        // Halves until another halving would drop either side below 96px; e.g. 1000x400 gives
        // sample 4 (250x100). Undecodable bytes leave outWidth at -1, so sample stays 1.
        while (bounds.outWidth / (sample * 2) >= 96 && bounds.outHeight / (sample * 2) >= 96) sample *= 2
        val opts = android.graphics.BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = android.graphics.Bitmap.Config.RGB_565  // 565 省一半内存
        }
        android.graphics.BitmapFactory.decodeByteArray(b, 0, b.size, opts)?.asImageBitmap()
    }
    // The failed null is also cached, so a bad URL is never fetched again in this process.
    synchronized(avatarCache) { avatarCache[url] = bmp }   // 失败也缓存 null，别每次重试
    return bmp
}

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
    val sponsors = names.mapIndexed { i, name ->
        Sponsor(
            nickname = name, avatar = "",
            amount = amounts[i % 10] * (if (i < 3) 2 else 1),
            message = msgs[i % msgs.size],
            timeSec = if (i < 7) now + (30 - i) * 86400L else now - (i + 3) * 86400L,
            firstSponsorSec = now - (40 + i * 5) * 86400L,
            latestSponsorSec = now - (if (i >= 7) i + 33 else i) * 86400L,  // i≥7 的最近赞助时间再往前推 33 天
        )
    }.sortedByDescending { it.amount }
    val pins = listOf("Maplewood" to "维护者", "Kirito" to "修了一个注入 bug", "Lumi" to "英文翻译")
        .map { Sponsor(it.first, "", 0.0, it.second, 0, top = true) }
    // The count and total cover only sponsors; pins are excluded.
    return SponsorDoc(sponsors.size, sponsors.sumOf { it.amount }, sponsors, pins)
}
