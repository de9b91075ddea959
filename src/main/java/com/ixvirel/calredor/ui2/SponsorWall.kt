package com.ixvirel.calredor.ui2

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.ixvirel.beacon.SponsorWall
import com.ixvirel.calredor.Prefs
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

private const val KEY    = "sponsors_json"
private val avatars = HashMap<String, ImageBitmap>()

/** 上次缓存的赞助方案表（没拉过或解析失败就空） */
fun cachedPlans(ctx: Context): List<SponsorPlan> = try {
    val a = Prefs.main(ctx).getString(KEY, null)
        ?.let { JSONObject(it).optJSONArray("plans") } ?: return emptyList()
    (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        // Entries with a blank id are dropped right after mapping.
        SponsorPlan(o.optString("id"), o.optString("title"), o.optDouble("price", 0.0), o.optString("desc"))
    }.filter { it.id.isNotBlank() }
} catch (_: Throwable) { emptyList() }

/** 头像：有 avatar 字段就用它；没有才由 QQ 号（5~12 位数字）拼 QQ 头像 URL，都没有返回空串。 */
private fun avatarOf(o: JSONObject): String {
    val direct = o.optString("avatar").takeIf { it.isNotBlank() }
    if (direct != null) return direct
    // Non-digits are stripped first, so "12 345-678" becomes 12345678 (8 digits) and still
    // qualifies.
    val qq = o.optString("qq").filter { it.isDigit() }
    if (qq.length in 5..12) return "https://q1.qlogo.cn/g?b=qq&nk=$qq&s=100"
    return ""
}

private fun parse(text: String): SponsorDoc? = try {
    val root = JSONObject(text)
    val arr = root.optJSONArray("sponsors")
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
    // Contributors are excluded here, so the default count and total cover paying sponsors only.
    val list = all.filter { !it.contributor }
    // 贡献者：sponsors 里 kind=contributor 的条目 + contributors 数组。
    // 按名字（不分大小写）去重，前者优先。
    val oldArr = root.optJSONArray("contributors")
    val fromSponsors = all.filter { it.contributor }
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
    // Blank names are dropped first. Dedup keys on the lowercased name and keeps the first hit, so
    // kind=contributor sponsor entries win over the contributors array.
    val contributors = (fromSponsors + fromOld).filter { it.name.isNotBlank() }
        .distinctBy { it.name.lowercase() }
    SponsorDoc(
        count = root.optInt("count", list.size),
        total = root.optDouble("total", list.sumOf { it.amount }),  // 缺省时按赞助者金额求和
        sponsors = list,
        contributors = contributors,
    )
} catch (_: Throwable) { null }

/**
 * Returns null on any non-200 status, any exception, or a body over limit bytes (2,097,152 = 2 MiB
 * by default).
 */
private fun get(url: String, limit: Int = 2_097_152): ByteArray? = try {
    val c = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 8_000
        setRequestProperty("User-Agent", "CalreDor/2.1.4-alpha.2")
    }
    if (c.responseCode != 200) null
    else c.inputStream.use { it.readBytes() }.takeIf { it.size <= limit }
} catch (_: Throwable) { null }

/** 把赞助墙序列化成缓存用的 JSON。 */
private fun wallJson(w: SponsorWall): String = JSONObject()
    .put("count", w.count).put("total", w.total)
    .put("plans", JSONArray().apply {
        w.plans.forEach { put(JSONObject().put("id", it.id).put("title", it.title)
            .put("price", it.price).put("desc", it.desc)) }
    })
    .put("sponsors", JSONArray().apply {
        w.sponsors.forEach {
            // kind is written so parse can split contributors back out. A null qq is stored as "",
            // which avatarOf treats as no QQ.
            put(JSONObject().put("kind", it.kind).put("name", it.name).put("avatar", it.avatar)
                .put("qq", it.qq ?: "").put("remark", it.remark ?: "")
                .put("amount", it.amount ?: 0.0).put("since", it.since)
                .put("last", it.last ?: 0L).put("expire", it.expire ?: 0L))
        }
    })
    .put("contributors", JSONArray().apply {
        w.contributors.forEach {
            // Stored under login and avatar_url because parse falls back to those keys when name
            // or avatar is blank.
            put(JSONObject().put("login", it.login).put("name", it.name)
                .put("avatar_url", it.avatarUrl).put("html_url", it.htmlUrl)
                .put("contributions", it.contributions).put("remark", it.remark ?: ""))
        }
    })
    .toString()
