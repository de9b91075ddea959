/*
 * Holds the metrics of one replay run. init rejects inconsistent values, such as outputBlocks
 * above blocks, p50 lag above p95, or lag beyond elapsed time.
 */
package com.ixvirel.calredor

data class RvcReplay(
    val blocks: Int,
    val outputBlocks: Int,
    val elapsedMs: Long,
    val lagP50Ms: Long,
    val lagP95Ms: Long,
    val queueP95Ms: Long,
    val drops: Int,
    val underruns: Int,
    val detail: String,
    val outputSpanMs: Long,
    val startupExperiment: String = "",
    val pendingAtMixerP95Ms: Long? = null,
    val acceptedStartupHoldMs: Int? = null,
) {
    init {
        require(blocks >= 1 && outputBlocks >= 0 && outputBlocks <= blocks && elapsedMs > 0)
        require(lagP50Ms >= 0 && lagP50Ms <= lagP95Ms && lagP95Ms <= elapsedMs && queueP95Ms in 0..elapsedMs)
        require(outputSpanMs in 0..elapsedMs && (outputBlocks < 2 || outputSpanMs > 0))
        require(drops >= 0 && underruns >= 0 && (pendingAtMixerP95Ms == null || pendingAtMixerP95Ms > 0))
    }

    fun throughput(blockMs: Int): Double =
        if (outputBlocks >= 2 && outputSpanMs != 0L) (outputBlocks - 1).toDouble() * blockMs / outputSpanMs else 0.0

    /**
     * A missing measurement counts as not meeting the target.
     */
    fun meetsMixerTarget(): Boolean = pendingAtMixerP95Ms?.let { it < 1_500 } == true

    /**
     * With 10 blocks at 100 ms, elapsed time must fall within 800..1100 and the output span within
     * 800..1000.
     */
    fun continuous(blockMs: Int): Boolean = blocks >= 8 && outputBlocks == blocks &&
        drops == 0 && underruns == 0 && lagP50Ms > 0 &&
        (blocks - 2L) * blockMs <= elapsedMs && elapsedMs <= (blocks + 1L) * blockMs &&
        outputSpanMs in ((blocks - 2L) * blockMs)..(blocks.toLong() * blockMs)
}
