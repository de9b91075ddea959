/*
 * Holds one CPU's id with optional capacity, maximum kHz and cluster label.
 */
package calredor.core

data class CpuCore(val id: Int, val capacity: Long?, val maxKhz: Long?, val cluster: String?)
