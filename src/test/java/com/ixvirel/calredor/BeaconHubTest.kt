/*
 * Starts BeaconHub on the real app under Robolectric and checks that it stays disabled. Both
 * BeaconHub and Beacon report disabled, track sends nothing, slot and blockingNotice give null,
 * and the queue file is missing or an empty JSON array.
 */
package com.ixvirel.calredor

import com.ixvirel.beacon.Beacon
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Beacon is off in this build: the app's start leaves it disabled and nothing goes out. */
@RunWith(RobolectricTestRunner::class)
class BeaconHubTest {
    @Test fun appStartLeavesBeaconOffAndEveryEntryStaysSilent() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is CalreDorApp)
        BeaconHub.init(app)
        assertFalse(BeaconHub.enabled)
        assertFalse(Beacon.isEnabled)
        var fetched = "pending" as Any?
        Beacon.fetchConfig { fetched = it }
        Beacon.track("feedback")
        // Idling the main looper runs any posted callback. fetched going from "pending" to null
        // therefore shows that fetchConfig answered, and answered with nothing.
        ShadowLooper.idleMainLooper()
        assertNull(fetched)
        assertNull(BeaconHub.slot("about"))
        assertNull(BeaconHub.blockingNotice())
        // 关着时收紧同意只会落一个空队列
        val queue = File(app.filesDir, "beacon_queue.json")
        assertTrue(!queue.exists() || JSONArray(queue.readText()).length() == 0)
    }
}
