/*
 * Fetches the latest release, compares its tag with the built-in version string, and publishes the
 * result to Updater's shared state as Latest, Newer or Fail; a forcing release is also stored in
 * Updater.forced.
 */
package com.ixvirel.calredor.update

import android.content.Context
import com.ixvirel.calredor.L
import com.ixvirel.calredor.tr

/**
 * 查询最新版本，决定是否更新/强制更新并提示用户。
 */
internal suspend fun checkUpdate(ctx: Context, silent: Boolean) {
    Updater._state.value = try {
        val rel = Updater.fetchRelease(ctx.applicationContext)
        // Only a tag newer than the running version leads to a forced flag or dialog; an equal or
        // older tag just reports Latest.
        if (!Updater.isNewer(rel.tag, "2.1.4-alpha.2")) {
            Updater.State.Latest(rel.tag)
        } else {
            L.i("更新：发现 ${rel.tag}" + if (rel.forces()) "（强制）" else "")
            if (rel.forces()) Updater.forced.value = rel
            // 静默检查只在强制更新，或自动检查开启且该版本未被跳过时弹窗。
            if (!silent || rel.forces() || (Updater.autoCheck(ctx) && Updater.skipped(ctx) != rel.tag)) Updater.dialog.value = true
            Updater.State.Newer(rel)
        }
    } catch (e: Exception) {
        L.w("更新：检查失败 ${e.message}")
        // A null exception message falls back to the translated generic text.
        Updater.State.Fail(e.message ?: tr("检查失败"))
    }
}
