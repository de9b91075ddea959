/*
 * Checks a log's title and reason before export and builds a file-safe export name. check reduces
 * both texts to lowercase letters and digits with effective, then fails on a short title or a
 * short reason. It then folds consecutive repeats with collapse and counts LZ77-style steps with
 * novelty, stopping the count at MIN_REASON. A reason also fails if it has fewer than MIN_DISTINCT
 * different characters. safeExportName and exportBaseName are separate from this check and turn a
 * title and kind into a file name.
 */
package com.ixvirel.calredor

/**
 * 导出日志前对标题与简述的输入检查：标题过短、简述过短、刷屏复读或信息量过低。
 * 复读判定：先折叠连续重复块，再按 LZ77 式独立长度计数。
 */
object LogExportCheck {
    const val MIN_TITLE = 2      // 标题有效字符（字母数字）数下限
    const val MIN_REASON = 20    // 简述 LZ77 压缩等效独立长度下限
    const val MIN_DISTINCT = 8   // 简述不同字符数下限

    private const val SCAN_LIMIT = 600

    enum class Issue { NONE, TITLE_EMPTY, REASON_SHORT, REASON_REPEAT }

    data class Result(val issue: Issue, val reasonCount: Int) {
        val ok: Boolean get() = issue == Issue.NONE
    }

    /** QQ 格式：空 或 5-12 位纯数字。 */
    fun qqValid(qq: String): Boolean {
        val t = qq.trim()
        // Whitespace-only input trims to empty and is accepted, so the field is optional.
        return t.isEmpty() || t.matches(Regex("[0-9]{5,12}"))
    }

    /** 有效字符：只留字母数字，转小写；上限 [SCAN_LIMIT] 防超长复读刷屏拖慢。 */
    internal fun effective(s: String): List<Int> {
        val out = ArrayList<Int>()
        var i = 0
        while (i < s.length && out.size < SCAN_LIMIT) {
            // Reads whole code points, so a surrogate pair counts as one character; the cap counts
            // kept characters, not input length.
            val cp = s.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) out.add(Character.toLowerCase(cp))
            i += Character.charCount(cp)
        }
        return out
    }

    /**
     * 折叠连续重复：在每个位置试块长 1..10，统计该块紧接着重复的次数
     * （块长 1 需重复 ≥3 次，其余 ≥2 次），取覆盖数（块长 × 次数）最大的块，只保留一份。
     */
    internal fun collapse(s: List<Int>): List<Int> {
        val out = ArrayList<Int>(s.size)
        var i = 0
        while (i < s.size) {
            var bestL = 0
            var bestCov = 0
            for (l in 1..10) {
                // At least two copies of a block must fit before i can start a repeat, so larger l
                // cannot fit either.
                if (2 * l + i > s.size) break
                var k = 1
                while ((k + 1) * l + i <= s.size) {
                    if (!(0 until l).all { x -> s[i + k * l + x] == s[i + x] }) break
                    k++
                }
                val minK = if (l == 1) 3 else 2
                // Example: "abababx" at i=0 gives l=2, k=3, cover 6; "ab" is kept, i jumps to 6,
                // and the result is "abx".
                if (k >= minK && l * k > bestCov) { bestCov = l * k; bestL = l }
            }
            if (bestL > 0) {
                for (x in 0 until bestL) out.add(s[i + x])
                i += bestCov
                continue
            }
            out.add(s[i])
            i++
        }
        return out
    }

    /**
     * LZ77 式独立长度：每一步若当前位置与之前内容的最长匹配 ≥4，则整段跳过，
     * 否则前进一个字符；返回步数，达到 [cap] 即停。
     */
    internal fun novelty(s: List<Int>, cap: Int = Int.MAX_VALUE): Int {
        val n = s.size
        var indep = 0
        // 4-gram → 出现位置（仅看已见过的前缀）。
        val seen = HashMap<Long, ArrayList<Int>>()
        var indexed = 0
        var i = 0
        while (i < n && indep < cap) {
            // 懒入索引：把整段 4-gram 都位于 i 之前的起点入索引
            while (indexed + 4 <= i) {
                seen.getOrPut(gram(s, indexed)) { ArrayList(2) }.add(indexed); indexed++
            }
            val best: Int
            if (i + 4 <= n) {
                val occ = seen[gram(s, i)] ?: emptyList<Int>()
                var b = 0
                for (j in occ) {
                    var len = 0
                    // j + len < i 保证匹配只取自 i 之前的内容。
                    while (i + len < n && j + len < i && s[j + len] == s[i + len]) len++
                    if (len > b) b = len
                }
                best = b
            } else best = 0
            // Every step, whether a single character or a whole match, adds exactly one.
            indep++
            val skip = if (best >= 4) best else 1
            i += skip
        }
        return indep
    }

    // 等于 s.subList(i,i+4).fold(0L){acc,c -> (acc shl 14) xor c} 但展开、无临时对象。
    private fun gram(s: List<Int>, i: Int): Long =
        ((s[i].toLong() shl 42) xor (s[i + 1].toLong() shl 28)
            xor (s[i + 2].toLong() shl 14) xor s[i + 3].toLong())

    /** 折叠后的独立长度（简述复读判定用）。 */
    fun reasonCount(reason: String, cap: Int = Int.MAX_VALUE) = novelty(collapse(effective(reason)), cap)

    fun check(title: String, reason: String): Result {
        val r = effective(reason)   // 仅用于简述
        // The second value is the reason length capped at MIN_REASON.
        if (effective(title).size < MIN_TITLE) return Result(Issue.TITLE_EMPTY, minOf(r.size, MIN_REASON))
        if (r.size < MIN_REASON) return Result(Issue.REASON_SHORT, r.size)
        // Because of the cap, freq is at most 20, so passing means freq equals MIN_REASON exactly.
        val freq = novelty(collapse(r), cap = MIN_REASON)
        // The distinct count uses the unfolded list r, not the collapsed one.
        if (freq >= MIN_REASON && r.toSet().size >= MIN_DISTINCT) return Result(Issue.NONE, freq)
        return Result(Issue.REASON_REPEAT, freq)
    }

    fun safeExportName(title: String): String? {
        val bad = Regex("""[\\/:*?"<>|\p{Cntrl}]""")
        // Example: "  ..a/b.. " becomes "a_b". Runs of whitespace become one space, and leading or
        // trailing dots, spaces and underscores are stripped.
        val out = title.replace(bad, "_").replace(Regex("""\s+"""), " ")
            .trim().trim('.', ' ', '_').take(60).trim()
        return out.takeIf { it.isNotEmpty() }
    }

    /** 导出文件名：【kind】title；标题无效时用 calredor-logs-[ts]，类型无效时不加前缀。*/
    fun exportBaseName(title: String, kind: String, ts: String): String {
        // ts appears only in this fallback name.
        val t = safeExportName(title) ?: "calredor-logs-$ts"
        val k = safeExportName(kind) ?: return t
        return "\u3010$k\u3011$t"
    }
}
