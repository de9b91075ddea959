/*
 * Holds one peer entry as built by TsStatus.parse.
 */
package com.ixvirel.calredor.ts

data class TsPeer(
    val name: String,
    val dns: String,
    val os: String,
    val ips: List<String>,
    val online: Boolean,
)
