package com.ixvirel.calredor

data class SlowAppInfo(
    val pkg: String, val dropPct: Int, val bigMhz: Int, val freqPct: Int, val sched27: Boolean
) {
    companion object {
        // v: "pkg,dropPct,bigMhz,freqPct,0|1"; null if blank or malformed. Unparsable
        // numbers become 0 (dropPct) or -1 (bigMhz, freqPct).
        fun parse(v: String?): SlowAppInfo? {
            if (v.isNullOrBlank()) return null
            val p = v.split(",")
            // Fields past the fifth are ignored, and sched27 is true only for exactly "1".
            if (p.size < 5 || p[0].isBlank()) return null
            return SlowAppInfo(p[0], p[1].toIntOrNull() ?: 0, p[2].toIntOrNull() ?: -1,
                p[3].toIntOrNull() ?: -1, p[4] == "1")
        }
    }
}
