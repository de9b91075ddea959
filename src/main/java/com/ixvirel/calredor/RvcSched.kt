package com.ixvirel.calredor

/** 调度方案的取值、标签与 pack 编解码。 */
object RvcSched {
    const val AUTO = 0
    const val A27 = 1
    const val PR3 = 2

    /** PR #3 默认 backlog 为 2，27 版为 0。 */
    fun defaultBacklog(pr3: Boolean): Int =
        if (pr3) 2 else 0

    /** 仅 PR #3 默认启用。 */
    fun defaultAdpfTight(pr3: Boolean): Boolean = pr3

    /** 仅 PR #3 默认允许 npuGrey。 */
    fun defaultNpuGrey(pr3: Boolean): Boolean = pr3

    /** pack 布局：`0x5A31 << 16 | npuGrey << 4 | backlog << 2 | mode`。 */
    fun pack(mode: Int, backlog: Int, npuGrey: Boolean): Int =
        0x5A310000 or
            ((if (npuGrey) 1 else 0) shl 4) or ((backlog and 3) shl 2) or
            (mode and 3)

    /** A27 不用、PR #3 使用，自动档由 [mediaTek] 决定。 */
    fun usePr3(mode: Int, mediaTek: Boolean): Boolean {
        return when (mode) {
            A27 -> false
            PR3 -> true
            else -> mediaTek
        }
    }

    // pack 高 16 位的标记
    private const val MAGIC = 0x5A31
    fun unpack(v: Int): Triple<Int, Int, Boolean>? =
        if (v ushr 16 != MAGIC) null
        else {
            val mode = v and 3
            val backlog = (v shr 2) and 3
            // Mode 3 has no label and is rejected, as is any backlog that RvcBacklog.valid
            // refuses.
            if (mode <= 2 && RvcBacklog.valid(backlog)) {
                Triple(mode, backlog, (v shr 4) and 1 != 0)
            } else null
        }

    fun label(mode: Int) = when (mode) {
        A27 -> "27 版调度"
        PR3 -> "PR #3 调度"
        else -> "自动"
    }

    /** Labels the scheduler path actually used; label() describes the requested mode. */
    fun pathLabel(pr3: Boolean): String = if (pr3) "PR #3 调度" else "27 版调度"
}
