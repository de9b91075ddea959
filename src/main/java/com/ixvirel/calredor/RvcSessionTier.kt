/*
 * Describes a candidate switch from one session tier to another. It applies only when `from` is
 * chosen, the target differs, the tier is 0, the profile is not fixed, nothing is forced, and the
 * target is available.
 */
package com.ixvirel.calredor

/**
 * 会话档位的一次性切换候选：从 [from] 切到块长为 [toBlockMs] 的 [to]。
 */
data class RvcSessionTier(
    val from: String,
    val to: String,
    val toBlockMs: Int,
) {
    fun applies(
        chosen: String,
        tier: Int,
        fixedProfile: Boolean,
        force: Boolean,
        toAvailable: Boolean,
    ): Boolean = chosen == from && to != from && tier == 0 && !fixedProfile &&
        !force && toAvailable
}
