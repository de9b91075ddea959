/*
 * Fills numbered placeholders in interface strings; the source text is already the shown text, so
 * I18n.init has nothing to load.
 */
package com.ixvirel.calredor

import android.content.Context

/**
 * 界面文案：源文（中文）就是显示的文案，不带翻译表；[tr] 只负责填占位参数。
 */
object I18n {
    /** 首帧前、服务起来时调用。没有翻译表要载入，这里无事可做。 */
    fun init(ctx: Context) {}
}

private val PLACEHOLDER = Regex("\\{(\\d+)\\}")

/**
 * 取文案并填参数：`{0}`、`{1}`… 换成对应位置的参数（null 写作 "null"）；
 * 没有对应参数的占位原样保留。不带参数时原文照返，调用方可再 `.format(...)`。
 */
fun tr(text: String, vararg args: Any?): String {
    if (args.isEmpty()) return text
    return PLACEHOLDER.replace(text) { m ->
        val n = m.groupValues[1].toIntOrNull()
        // A placeholder whose index has no argument stays as is, so tr("{0}/{2}", 5, 6) gives
        // "5/{2}".
        if (n != null && n < args.size) args[n].toString() else m.value
    }
}
