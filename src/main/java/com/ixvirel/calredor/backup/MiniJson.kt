package com.ixvirel.calredor.backup

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** 备份包里的 JSON：对象读成 Map、数组读成 List，写时接受嵌套的 Map / List / 字符串 / 数字 / 布尔。 */
object MiniJson {
    fun parse(text: String): Any? = plain(JSONTokener(text).nextValue())

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> List(v.length()) { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    fun write(v: Any?): String = JSONObject.wrap(v).toString()
}
