package com.ixvirel.calredor

import org.junit.Assert.assertEquals
import org.junit.Test

/** UI text placeholders: {n} takes the n-th argument; text without arguments is returned as written. */
class TrTest {
    @Test fun placeholdersTakeArgumentsByIndex() {
        assertEquals("3 / 10 条", tr("{0} / {1} 条", 3, 10))
        assertEquals("b-a-b", tr("{1}-{0}-{1}", "a", "b"))
        assertEquals("导出失败：null", tr("导出失败：{0}", null))
    }

    @Test fun missingArgumentsLeaveTextAsWritten() {
        assertEquals("至少 20 字（现在 {1} 字）", tr("至少 {0} 字（现在 {1} 字）", 20))
        // no arguments: nothing is replaced, so a caller can still String.format the result
        assertEquals("{0}：%d 个", tr("{0}：%d 个"))
    }
}
