/*
 * Holds accepted and rejected counts, a restart flag, progress and readiness.
 */
package ai.garronex

public data class Offered(
    val accepted: Int,
    val rejected: Int,
    val restarted: Boolean,
    val progress: Double,
    val ready: Boolean,
)
