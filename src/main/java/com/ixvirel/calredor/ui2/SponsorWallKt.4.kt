package com.ixvirel.calredor.ui2

// Top-level helper of the SponsorWall screen: rethrows a throwable without declaring it.

@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> Throwable.rethrow(): Nothing = throw this as T
