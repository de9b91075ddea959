/*
 * Holds one connection's host, port, label and id as an immutable value.
 */
package com.ixvirel.calredor.ui2

internal data class PendingConn(val host: String, val port: Int, val label: String, val id: String)
