package com.ixvirel.calredor.link

/**
 * Wall-clock milliseconds; the value jumps if the system time is changed.
 */
internal fun now() = System.currentTimeMillis()
