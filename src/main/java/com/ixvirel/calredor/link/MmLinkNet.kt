/*
 * Wall-clock milliseconds, which can jump if the system clock changes.
 */
package com.ixvirel.calredor.link

internal fun nowMs(): Long = System.currentTimeMillis()
