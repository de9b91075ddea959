package com.ixvirel.calredor

import com.ixvirel.calredor.inject.FxChain

/**
 * CalreDor 的「AI + 后处理」app 侧模型：把 AI 子状态（无/普通音色/声卡）的
 * 「默认 + 切换 + 记忆 + 编辑后跟随」切换语义套在 AI 输出之后的 FX 链上。
 *
 * 三种模式：
 *  - [NONE]   ：中性链（[FxChain.neutral]）+ `ai_gain`；
 *  - [NORMAL] ：「普通音色」槽位 —— `fx` 链 + `ai_gain`；
 *  - [CARD]   ：声卡 —— `fxCard` 链 + `ai_gain`。
 *
 * 纯函数。
 */
object AiPostFx {

    const val NONE = 0
    const val NORMAL = 1
    const val CARD = 2

    /** 持久化键 */
    const val KEY = "ai_postfx"            // 当前 AI 子状态 NONE|NORMAL|CARD
    const val KEY_LAST = "ai_postfx_last"  // NORMAL/CARD 两槽记忆（最近一个被选中的非无档）

    /**
     * 组出该档的合成链快照：普通音色档→`fx`、声卡档→`fxCard`，复制后把第 13（`ai_gain`）
     * 字段加上 [aiGain]；无档或链长度不是 17 → [FxChain.neutral] 并把第 13 字段设为 [aiGain]。
     * 只组快照、不改传入的数组。
     */
    fun compose(src: Int, aiGain: Float, fx: FloatArray, fxCard: FloatArray): FloatArray {
        val base = when (src) {
            NORMAL -> fx
            CARD -> fxCard
            else -> null
        }
        // Any chain whose length isn't 17 falls back to the neutral chain, as a NONE selection
        // does.
        if (base != null && base.size == 17) {
            val chain = base.copyOf()
            // Adds to the slot's own gain instead of replacing it: slot 2.0 with aiGain 1.5 gives
            // 3.5.
            chain[13] += aiGain   // ai_gain
            return chain
        }
        val chain = FxChain.neutral()
        // The neutral chain has no slot gain, so aiGain is assigned directly.
        chain[13] = aiGain
        return chain
    }

    /**
     * 该档链的第 0 字段（gate，dB）；不高于 -79（静音）、无档或链长度不是 17 → null。
     */
    fun gateDb(src: Int, fx: FloatArray, fxCard: FloatArray): Float? {
        val c = when (src) {
            NORMAL -> fx
            CARD -> fxCard
            else -> return null
        }
        if (c.size != 17) return null
        val g = c[0]
        return if (g > -79f) g else null
    }

    /**
     * AI 开关：开着 → 关（记住当前档，(0, cur)）；关着 → 开（恢复上次的
     * 非「无」档，(last, last)）。last 钳到 {1,2}（任何脏输入都回普通音色）。
     */
    fun toggle(cur: Int, last: Int): Pair<Int, Int> =
        if (sanitize(cur) != NONE) NONE to sanitizeLast(cur)
        else sanitizeLast(last).let { it to it }

    /** 循环：无 → 普通音色 → 声卡 → 无。 */
    fun cycle(cur: Int): Int = when (sanitize(cur)) {
        NONE -> NORMAL
        NORMAL -> CARD
        else -> NONE
    }

    /** 选进 NORMAL/CARD 即刷新记忆槽；选 NONE 保持原槽（开关从无开回来恢复上次）。 */
    fun nextLast(src: Int, last: Int): Int =
        if (src == NORMAL || src == CARD) src else sanitizeLast(last)

    /** 日志用「无/普通音色/声卡」。 */
    fun logLabel(src: Int): String = when (src) {
        NONE -> "无"
        NORMAL -> "普通音色"
        CARD -> "声卡"
        else -> "—"
    }

    /**
     * 「编辑默认音色时 AI 跟随」的触发判定：仅当直播中（[liveOn]）、直播即默认音色
     * （[liveMode] 为 0）、AI 子状态 [src] 不是 [NONE] 且等于所编辑的档 [editedMode] 时为真。
     */
    fun follows(liveOn: Boolean, liveMode: Int, src: Int, editedMode: Int): Boolean =
        liveOn && liveMode == 0 && src != NONE && src == editedMode

    /**
     * Out-of-range input such as -1 or 5 reads as NONE, so cycle moves it to NORMAL.
     */
    fun sanitize(v: Int) = if (v in 0..2) v else NONE
    /**
     * NONE and bad values both become NORMAL, so toggling on never restores NONE.
     */
    fun sanitizeLast(v: Int) = if (v == NORMAL || v == CARD) v else NORMAL
}
