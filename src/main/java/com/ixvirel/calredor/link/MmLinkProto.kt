/*
 * Returns the p-quantile of a list by lower rank, or -1 when the list is empty. For example, five
 * values with p=0.5 give sorted index 2.
 */
package com.ixvirel.calredor.link

fun mmPct(
    a: List<Int>,
    p: Double,
): Int {
    if (a.isEmpty()) return -1
    val s = a.sorted()
    return s[((s.size - 1) * p).toInt()]
}
