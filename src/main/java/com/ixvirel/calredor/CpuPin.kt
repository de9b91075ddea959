package com.ixvirel.calredor

import java.util.concurrent.ExecutionException

/**
 * Runs [wait] until it completes, retrying across interrupts and restoring the
 * interrupt flag afterwards; an [ExecutionException] is unwrapped to its cause.
 */
fun <T> awaitNativeWork(wait: () -> T): T {
    var interrupted = false
    try {
        while (true) {
            try {
                return wait()
            } catch (e: InterruptedException) {
                // The interrupt is noted and the wait retried, so the work is never abandoned. The
                // flag is restored in finally.
                interrupted = true
            } catch (e: ExecutionException) {
                // Falls back to the wrapper itself when there is no cause.
                throw e.cause ?: e
            }
        }
    } finally {
        if (interrupted) Thread.currentThread().interrupt()
    }
}
