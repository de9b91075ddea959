package com.ixvirel.calredor

import android.net.Uri
import android.util.Base64

/** QQ 频道链接：认出频道网址，并包成 QQ 内打开网页的链接。 */
object QqLinks {
    /** 按尝试顺序：QQ、TIM、QQ 极速版、QQ HD */
    val QQ_PACKAGES = listOf("com.tencent.mobileqq", "com.tencent.tim", "com.tencent.qqlite", "com.tencent.minihd.qq")

    /** 频道网址（pd.qq.com）原样返回，其余链接返回 null */
    fun channelWeb(url: String): String? {
        val u = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return null
        if (u.scheme != "https" && u.scheme != "http") return null
        return if (u.host.equals("pd.qq.com", true)) url.trim() else null
    }

    /** 网址加时间戳参数（免得 QQ 用缓存页），再 base64 放进 QQ 的「打开网页」链接 */
    fun forward(web: String, nowMs: Long): String {
        val stamped = web + (if ('?' in web) "&" else "?") + "_t=" + nowMs
        val b64 = Base64.encodeToString(stamped.toByteArray(), Base64.NO_WRAP)
        return "mqqapi://forward/url?src_type=web&version=1&url_prefix=" + Uri.encode(b64)
    }
}
