package com.ixvirel.calredor.link

/**
 * 64 位滑动抗重放窗口：拒绝负数、重复以及比最大序号落后 64 及以上的序号。
 */
class ReplayWindow {
    private var top = -1L      // 已接受的最大序号，-1 = 空
    private var bits = 0L      // bit0 = top 本身，bit i = top-i

    /** 返回 false 表示丢弃（不动窗口）；返回 true 时序号记入窗口。 */
    @Synchronized
    fun accept(n: Long): Boolean {
        if (n < 0) return false
        if (n > top) {
            val shift = n - top
            // The JVM uses only the low 6 bits of a Long shift count, so a jump of 64 or more
            // resets the window instead.
            bits = if (shift < 64) (bits shl shift.toInt()) or 1 else 1
            top = n
            return true
        }
        val back = top - n
        if (back >= 64) return false
        // With top 100, n 98 checks bit 2.
        val m = 1L shl back.toInt()
        if (bits and m != 0L) return false   // 重放
        bits = bits or m
        return true
    }
}
