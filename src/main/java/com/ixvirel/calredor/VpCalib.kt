/*
 * Collects similarity values for one reference key at a time, up to cap entries, with every access
 * holding the instance lock. A new key discards the earlier values, and snapshot returns a copy
 * only when the key matches. keyOf derives the key from an embedding.
 */
package com.ixvirel.calredor

/**
 * 声纹校准会话：按键收集 sim 值，最多 [cap] 条；键一变就清空重计。
 */
class VpCalib(private val cap: Int = 120) {
    private var key = 0
    /**
     * The have flag tells "no key yet" apart from a real key that happens to be 0.
     */
    private var have = false
    private val sims = ArrayList<Float>()

    /** 记一条 sim；@return 记入后的会话条数，非有限值或已满时不记并返回 0。键变化会清空会话。 */
    fun note(k: Int, sim: Float): Int = synchronized(this) {
        if (!have || k != key) { key = k; have = true; sims.clear() }
        if (!sim.isFinite() || sims.size >= cap) 0
        else {
            sims.add(sim)
            sims.size
        }
    }

    /** 当前键对应的 sim 副本；键不符时为空。 */
    @Synchronized fun snapshot(k: Int): List<Float> = if (have && k == key) sims.toList() else emptyList()

    companion object {
        /** 参考向量的指纹，精度到 1e-4。 */
        fun keyOf(emb: FloatArray): Int {
            var h = 17
            // Int arithmetic wraps on overflow; for example, [0.5] gives 17*31 + 5000 = 5527.
            for (v in emb) h = h * 31 + Math.round(v * 10000f)
            return h
        }
    }
}
