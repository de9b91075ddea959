package calredor.core

/**
 * 抽取（每 factor 个输入出 1 帧，帧 n 的窗为输入 [n·factor - left, n·factor + right]）时，
 * 当前块里可以直接复用上一块输出的帧：当前块的输入 i 对应上一块的 i + advance，
 * 窗在两块里都完整、且窗内输入逐位相同的帧，输出也逐位相同（当前帧 n = 上一块帧 n + advance / factor）。
 * 不对齐（advance 不是 factor 的倍数）或重叠区输入不同则返回空。
 */
fun matchingInteriorFrames(previous: FloatArray, current: FloatArray, advance: Int, factor: Int, left: Int, right: Int): IntRange {
    if (advance <= 0 || advance % factor != 0) return IntRange.EMPTY
    // The last input index whose sample lies in both blocks.
    val end = minOf(current.size, previous.size - advance) - 1 - right
    if (end < 0) return IntRange.EMPTY
    val first = (left + factor - 1) / factor
    val last = end / factor
    if (last < first) return IntRange.EMPTY
    for (i in first * factor - left..last * factor + right) {
        if (current[i].toRawBits() != previous[i + advance].toRawBits()) return IntRange.EMPTY
    }
    return first..last
}
