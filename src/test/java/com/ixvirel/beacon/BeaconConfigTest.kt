package com.ixvirel.beacon

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The remote config rules the SDK and BeaconHub rest on: typed flags with defaults, and the slot pick. */
class BeaconConfigTest {
    private val cfg = BeaconConfig(JSONObject("""{
        "flags": {"beacon_coalesce": false, "limit": 7, "mode": "x"},
        "slots": [
            {"id": 1, "position": "about", "priority": 1, "weight": 100, "title": "低"},
            {"id": 2, "position": "about", "priority": 5, "weight": 1, "title": "高"},
            {"id": 3, "position": "update", "priority": 9, "title": "别处"}
        ]}"""))

    @Test fun flagsTakeTheConfiguredValueAndFallBackWhenMissingOrMistyped() {
        assertEquals(false, cfg.flag("beacon_coalesce", true))
        assertEquals(7L, cfg.flag("limit", 0L))
        assertEquals("x", cfg.flag("mode", ""))
        assertEquals(true, cfg.flag("absent", true))
        assertEquals(3L, cfg.flag("mode", 3L))
        assertEquals(true, BeaconConfig(JSONObject()).flag("beacon_coalesce", true))
    }

    @Test fun pickSlotTakesTheHighestPriorityAtThatPositionOnly() {
        repeat(20) { assertEquals(2L, cfg.pickSlot("about")!!.id) }
        assertNull(cfg.pickSlot("file_result"))
    }
}
