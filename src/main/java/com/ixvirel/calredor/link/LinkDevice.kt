/*
 * Describes one reachable host and port, with protocol, id and capability fields.
 */
package com.ixvirel.calredor.link

data class LinkDevice(
    val name: String,
    val host: String,
    val port: Int,
    val phone: Boolean,
    val proto: Int = 1,
    val id: String = "",
    val caps: Int = -1,          // -1=无
)
