package com.ixvirel.calredor.repo

/**
 * Parsing/formatting of the "CalreDor model repo" share block.
 *
 * The canonical tokens are the Chinese ones. Matching is case-insensitive
 * and also accepts English variants ("CalreDor model repo: … / <link>").
 * [format] is the one writer; it has an EN switch for display.
 */
object RepoShare {
    const val HEAD_ZH = "CalreDor 模型仓库"
    const val HEAD_EN = "CalreDor model repo"

    sealed class Fill {
        data class Filled(val name: String, val url: String) : Fill()
        data class Exists(val url: String) : Fill()
        object None : Fill()
    }

    data class Parsed(val name: String, val url: String)

    // 标题行（忽略大小写）："CalreDor <head…>[：: …] <名称>"；其后第 1 个像 URL 的非空行
    // 即 URL（之间允许垃圾行）。head：模型仓库 | model repo | model repository，「:」可省。
    private val HEAD = Regex(
        """^\s*CalreDor\s*(?:模型仓库|model\s*repo(?:sitory)?)\s*[:：]?\s*(.*)$""",
        RegexOption.IGNORE_CASE)

    // [name, url]。没有标题行 → null。标题后找不到 URL 行时，若名称本身像 URL，
    // 就把它当作 URL，名称放空。名称截为 ≤20 字符，拒绝非 http(s) 的 URL。
    // 返回 null = 无法识别。
    fun parseShare(text: String?): Parsed? {
        val lines = (text ?: "").lines().map { it.trim() }.filter { it.isNotEmpty() }
        var name = ""
        val head = lines.indexOfFirst { HEAD.matches(it) }
        if (head < 0) return null
        /**
         * The !! cannot fail, because the index came from matching this same regex against this
         * line.
         */
        val title = HEAD.matchEntire(lines[head])!!.groupValues[1].trim()
        val urlLine = lines.drop(head + 1).firstOrNull { looksLikeUrl(it) }
        val raw: String
        if (urlLine == null) {
            // With no URL line below the header, the title itself must be the URL, and the name
            // stays empty.
            if (!looksLikeUrl(title)) return null
            raw = title
        } else {
            name = title
            raw = urlLine
        }
        val url = ModelRepo.normalizeInput(raw)
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        /**
         * The name is cut to its first 20 characters. The URL is kept whole.
         */
        return Parsed(name.take(20), url)
    }

    // 归一化后是 http(s)，且原文里含有类似域名的片段。
    private fun looksLikeUrl(s: String): Boolean {
        val u = ModelRepo.normalizeInput(s)
        return (u.startsWith("http://") || u.startsWith("https://")) &&
            Regex("[a-z0-9-]+\\.[a-z]{2,}", RegexOption.IGNORE_CASE).containsMatchIn(s)
    }

    // 看起来像仓库链接（http(s) scheme + cnb.cool、cnb.build、modelscope、github host，
    // 且带 owner/repo 两段路径）——这个闸口挡住纯文本句段和无关 URL。
    private val HOSTS = Regex(
        """^https?://(?:www\.)?(?:cnb\.cool|cnb\.build|modelscope\.cn|modelscope\.ai|github\.com)/[^/?#]+/[^/?#]+""",
        RegexOption.IGNORE_CASE)

    // 剪贴板文本 → 单行仓库 URL。闸口：非空、≤500 字符、单行；归一化后须为 http(s)，
    // 且 host 像仓库，或去掉 query/fragment 后的路径以 /models.json 结尾。
    fun repoLink(text: String?): String? {
        val t = (text ?: "").trim()
        // Multi-line share blocks are left to parseShare, which clipFill tries first.
        if (t.isEmpty() || t.length > 500 || '\n' in t) return null
        val url = ModelRepo.normalizeInput(t)
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        // The fragment is cut before the query, so "…/models.json?v=1#x" still ends with
        // /models.json.
        val bare = url.substringBefore('#').substringBefore('?')
        if (!HOSTS.containsMatchIn(url) && !bare.endsWith("/models.json", true))
            return null
        return url
    }

    // 剪贴板文本的统一解析：
    //   · [HEAD] 句段（"CalreDor … <name>" + <url>）：名称 + URL；
    //   · 行内 repoLink（裸仓库链接）：名称留空；
    //   · 其它一律 None。
    // [existing] = 已有模型的 url；与之去空白后相同，或清单 URL 相同 → [Exists]（不产生重复条目）。
    fun clipFill(text: String?, existing: List<String>): Fill {
        val p = parseShare(text)
            ?: repoLink(text)?.let { Parsed("", it) }
            ?: return Fill.None
        // manifestUrl may throw. The raw URL then serves as the key. An existing entry whose
        // manifest URL is empty or fails never matches by manifest.
        val pm = runCatching { ModelRepo.manifestUrl(p.url) }.getOrNull() ?: p.url
        if (existing.any { it.trim() == p.url ||
                runCatching { ModelRepo.manifestUrl(it) }.getOrNull()
                    .let { m -> !m.isNullOrEmpty() && m == pm } })
            return Fill.Exists(p.url)
        return Fill.Filled(p.name, p.url)
    }

    // 写一个分享块：标题行（名称非空时附上名称）+ URL 行。
    fun format(name: String, url: String, english: Boolean = false): String {
        val head = if (english) HEAD_EN else HEAD_ZH
        val n = name.trim()
        // English uses ": ", Chinese the full-width colon with no space. HEAD accepts both.
        val line = if (n.isEmpty()) head else head + (if (english) ": " else "：") + n
        return "$line\n${url.trim()}"
    }
}
