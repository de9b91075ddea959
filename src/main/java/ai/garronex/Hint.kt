package ai.garronex

import android.content.Context
import android.os.Build
import android.os.PerformanceHintManager

/**
 * A performance hint session for the calling thread, reporting work durations against a target.
 *
 * `create` returns null below Android 12, where the service is absent, or where no session
 * could be made.
 */
public class Hint private constructor(private val session: PerformanceHintManager.Session) {

    /** Report the measured duration of one step of work. */
    public fun report(nanos: Long): Unit = session.reportActualWorkDuration(nanos)

    public fun close(): Unit = session.close()

    public companion object {
        public fun create(context: Context, targetNanos: Long): Hint? {
            // PerformanceHintManager needs API 31 (S), so older devices get null here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
            val service = context.getSystemService(PerformanceHintManager::class.java) ?: return null
            // Only the calling thread joins the session, so create and report from the thread
            // doing the measured work.
            val tids = intArrayOf(android.os.Process.myTid())
            return service.createHintSession(tids, targetNanos)?.let { Hint(it) }
        }
    }
}
