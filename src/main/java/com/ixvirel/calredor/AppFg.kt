package com.ixvirel.calredor

/** Whether the app is currently in the foreground. */
object AppFg {
    /**
     * Volatile so a write from one thread is seen by readers on other threads.
     */
    @Volatile var fg = false
}
