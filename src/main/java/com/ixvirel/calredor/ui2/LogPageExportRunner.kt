/*
 * Runs L.exportForShare inside runCatching, so a thrown exception reaches the caller as a failed
 * Result instead of propagating.
 */
package com.ixvirel.calredor.ui2

import android.content.Context
import com.ixvirel.calredor.L
import java.io.File

internal fun logPageExport(
    ctx: Context,
    title: String,
    problem: String,
    quick: Boolean,
    qq: String,
    kind: String,
): Result<Pair<File, String?>> =
    runCatching {
        L.exportForShare(ctx, title, problem, quick, qq, kind)
    }
