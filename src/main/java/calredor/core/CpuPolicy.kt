/*
 * Picks all allowed CPUs, the fast set, or staged fast/bulk pools.
 */
package calredor.core

enum class CpuPolicy { SYSTEM, FAST, STAGED }
