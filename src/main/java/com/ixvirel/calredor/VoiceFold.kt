package com.ixvirel.calredor

/**
 * 已保存音色的列表折叠逻辑：总数 > [FOLD_ABOVE] 时主屏只露 [SHOW] 个。纯函数。
 */
object VoiceFold {
    /** 总数大于此值才折叠；恰好 8 个仍平铺 */
    const val FOLD_ABOVE = 8

    /** 折叠态主屏露出几个 */
    const val SHOW = 6

    /** 是否该折叠（纯数量判定） */
    fun folds(total: Int): Boolean = total > FOLD_ABOVE

    /**
     * 折叠态实际显示的 ≤[SHOW] 个（原顺序）：库序前 [SHOW] 个；若当前选中项在库中却不在其中，
     * 则取库序前 [SHOW]-1 个再补上选中项，保证选中项始终可见。非折叠态原样返回。
     */
    fun <T> visible(all: List<T>, selected: T?, expanded: Boolean): List<T> {
        if (expanded || !folds(all.size)) return all
        val head = all.take(SHOW)
        // A selection no longer in the list falls back to the plain head, so a stale item is never
        // shown.
        return if (selected == null || selected in head || selected !in all) head
        else all.take(SHOW - 1) + selected
    }

    /**
     * 把显示序中的一次搬移 from→to 换算回库序索引。
     * 向后拖到显示末位、而显示末位又不是库末位时，目标取显示末位前一项的库序索引。
     * from 或 to 超出显示列表时返回 (-1, -1)。
     */
    fun <T> fullMove(all: List<T>, shown: List<T>, from: Int, to: Int): Pair<Int, Int> {
        val src = all.indexOf(shown.getOrNull(from) ?: return -1 to -1)
        val dstShown = shown.getOrNull(to) ?: return -1 to -1
        // An index of -1 from `from` is returned as-is, but an out-of-range `from` or `to` exits
        // early with (-1, -1).
        val lastVisible = shown.lastIndex
        // This runs only on a forward drag onto a last slot holding the appended selection.
        // Example: 10 items, shown a0..a4 + a8, drag a1 to slot 5, and the target becomes index of
        // a4 = 4.
        val dst = if (shown.size >= 2 && to == lastVisible && all.indexOf(shown.last()) != lastVisible
            && to > from) all.indexOf(shown[to - 1])
        else all.indexOf(dstShown)
        return src to dst
    }
}
