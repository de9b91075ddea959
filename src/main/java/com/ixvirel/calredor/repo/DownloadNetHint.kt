package com.ixvirel.calredor.repo

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.ixvirel.calredor.L

/**
 * Detects network errors and sustained low speeds during a download and tells the user
 * they can change proxy. Fires the UI only once per session.
 * All entrypoints `runCatching`; never throws into download loop.
 */
object DownloadNetHint {
    /** Whether the hint dialog is shown; UI watches it. */
    val show = mutableStateOf(false)

    private class Session {
        val det = SlowDownloadDetector()
        @Volatile var shown = false
    }

    @Volatile private var cur: Session? = null
    /**
     * Creates a session when begin() has not been called, so bytes, retry and failed still work
     * without it.
     */
    private fun session(): Session = cur ?: Session().also { cur = it }

    fun begin() { cur = Session() }

    fun bytes(n: Long) = runCatching {
        val s = session()
        if (s.det.add(System.currentTimeMillis(), n)) {
            fire(s, "连续 15 秒平均 < 100 KB/s")
        }
    }

    fun retry(e: Throwable) = runCatching {
        if (DownloadNetRules.isNetwork(e)) {
            fire(session(), "网络中断重试 ${e.javaClass.simpleName}")
        }
    }

    /**
     * Permanent failure. Fires the hint on the first network failure this session.
     * Returns true when the error is a network error.
     */
    fun failed(e: Throwable?) = runCatching {
        // Errors that are not network errors return false and never show the hint.
        if (!DownloadNetRules.isNetwork(e)) return@runCatching false
        fire(session(), "下载失败 ${e?.javaClass?.simpleName}")
        true
    }.getOrDefault(false)

    /** Open the dialog now. */
    fun open() { show.value = true }

    private fun fire(s: Session, why: String) {
        // Fires once per session. begin() replaces the session, which lets the hint fire again.
        if (s.shown) return
        s.shown = true
        runCatching { L.i("下载网络提示：$why") }
        runCatching {
            // The Compose state is set on the main thread, because callers can be download
            // threads.
            Handler(Looper.getMainLooper()).post {
                show.value = true
            }
        }
    }
}
