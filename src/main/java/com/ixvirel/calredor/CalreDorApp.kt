package com.ixvirel.calredor

import android.app.Application
import android.util.Log

class CalreDorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Only the main process sets up the crash guard and Beacon.
        if (!BeaconHub.isMainProcess(this)) return
        // crash guard first, so a later failure in onCreate is covered.
        runCatching { CrashGuard.onAppCreate(this) }
        // Each step has its own runCatching, so a Beacon failure is only logged and the temp sweep
        // still starts.
        runCatching { BeaconHub.init(this) }.onFailure { Log.w("CalreDor", "Beacon init", it) }
        // Sweep leftover temp files of the atomic writer on a background thread,
        // keeping Application.onCreate non-blocking.
        Thread({ runCatching { sweepAtomicLeftovers(ModelStore.internalDir(this)) } }, "sweep-tmp").start()
    }
}
