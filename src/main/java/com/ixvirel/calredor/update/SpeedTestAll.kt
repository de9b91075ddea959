/*
 * Measures the speed of every distinct route to gh by downloading 16384 bytes from each.
 */
package com.ixvirel.calredor.update

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 对所有候选（直连 + 用户镜像 + 候选镜像，去重）测速 [gh]，每条取 16KB。 */
internal suspend fun speedTestAll(ctx: Context, gh: String): List<Updater.Speed> = withContext(Dispatchers.IO) {
    // Null stands for the direct link and comes first; distinct drops mirrors listed twice.
    val candidates = (listOf(null) + Updater.userMirrors(ctx) + Updater.mirrorCandidates(ctx)).distinct()
    Updater.probeAll(candidates) { p -> Updater.probe(p, gh, 16384) }
}
