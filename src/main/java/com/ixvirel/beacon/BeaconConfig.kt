/*
 * Wraps the remote-config JSON in read-only views. The constructor turns each array section into
 * typed objects up front, while flags are read from the raw flags object on every lookup. Absent
 * fields fall back to defaults, so a config of {} yields empty lists, no update and default flags.
 * pickSlot makes a weighted random choice among slots.
 */
package com.ixvirel.beacon

import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote Config：`GET …/config` 的响应（也是 prefs 里缓存的那份）。
 *
 *   { "flags": {…}, "notices": […], "banners": […], "slots": […], "update": {…}, "sponsor": {…} }
 *
 * 缺的段落一律当空；[raw] 保留原文，供 sponsor 段和公告的 end 等未建模字段读取。
 */
class BeaconConfig(val raw: JSONObject) {
    private val flags: JSONObject = raw.optJSONObject("flags") ?: JSONObject()

    val notices: List<Notice> = raw.optJSONArray("notices").objects().map { Notice(it) }
    val banners: List<Banner> = raw.optJSONArray("banners").objects().map { Banner(it) }
    val slots: List<Slot> = raw.optJSONArray("slots").objects().map { Slot(it) }
    val update: Update? = raw.optJSONObject("update")?.let { Update(it) }

    /** flag 查询：缺失或类型不符时返回 default。 */
    fun flag(key: String, default: Boolean): Boolean = (flags.opt(key) as? Boolean) ?: default
    /**
     * Any JSON number is accepted and truncated by toLong, so 2.9 gives 2. A numeric string is not
     * converted and returns the default.
     */
    fun flag(key: String, default: Long): Long = (flags.opt(key) as? Number)?.toLong() ?: default
    fun flag(key: String, default: String): String = (flags.opt(key) as? String) ?: default

    /** 该位置 priority 最高的一组里按 weight 加权抽一个（weight 至少按 1 算）；没有返回 null。 */
    fun pickSlot(position: String): Slot? {
        val valid = slots.filter { it.position == position }
        if (valid.isEmpty()) return null
        val top = valid.maxOf { it.priority }
        val cand = valid.filter { it.priority == top }
        // Weights below 1 count as 1. With weights 3 and 1 the total is 4: a roll of 0 to 2
        // returns the first slot, and a roll of 3 returns the second.
        var roll = (Math.random() * cand.sumOf { maxOf(1, it.weight) }).toInt()
        for (s in cand) { roll -= maxOf(1, s.weight); if (roll < 0) return s }
        return cand.last()
    }
}

/** 公告。force：block / ack / none；frequency：once / daily / 其他（每次启动）；style：dialog / banner。 */
class Notice(o: JSONObject) {
    val id: Long = o.optLong("id")
    val rev: Long = o.optLong("rev")
    val force: String = o.optString("force", "none")
    val frequency: String = o.optString("frequency", "once")
    val style: String = o.optString("style", "dialog")
    val title: String = o.optString("title")
    val body: String = o.optString("body")
    val url: String? = o.optStringOrNull("url")
}

/** Banner：点击时有 popup 文案就弹窗，否则打开 url。 */
class Banner(o: JSONObject) {
    val id: Long = o.optLong("id")
    val popup: String = o.optString("popup")
    val url: String? = o.optStringOrNull("url")
}

/** 广告位 / 推荐位。 */
class Slot(o: JSONObject) {
    val id: Long = o.optLong("id")
    val position: String = o.optString("position")
    val title: String = o.optString("title")
    val text: String = o.optString("text")
    val url: String? = o.optStringOrNull("url")
    val priority: Int = o.optInt("priority", 0)
    /**
     * A weight of 0 or less is still drawn by pickSlot as if it were 1.
     */
    val weight: Int = o.optInt("weight", 1)
}

/** 远程更新提示。 */
class Update(o: JSONObject) {
    val versionCode: Long = o.optLong("version_code")
    val versionName: String = o.optString("version_name")
    val force: Boolean = o.optBoolean("force", false)
    val notes: String = o.optString("notes")
    val url: String? = o.optStringOrNull("url")
}

/** 键不存在或为 JSON null 时返回 null（optString 会给 "" 或 "null"）。 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key)

/**
 * A missing array gives an empty list, and entries that are not objects are dropped, so one
 * malformed item does not discard its whole section.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
