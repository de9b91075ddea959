package calredor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The kernel's CPU text (lists, stat lines, sysfs frequency files) read into the topology the tuner ranks. */
class CpuTopologyTest {
    @Test fun kernelTextParses() {
        assertEquals(setOf(0, 1, 2, 3, 6), parseCpus("0-3,6\n"))
        assertNull(parseCpus("3-1"))
        assertNull(parseCpus("0-3,x"))
        // Field 22 (start time) of a stat line whose name holds spaces and a ") ".
        val fields = (3..21).joinToString(" ") { if (it == 3) "S" else "$it" }
        assertEquals(4242L, taskStartTick("77 (a) b) $fields 4242 23 24"))
        assertTrue(isMediaTekPlatform(null, "MT6893"))
        assertFalse(isMediaTekPlatform("", "qcom"))
    }

    @Test fun frequencyTablesRankTheFastCluster() {
        // Paths under /sys/devices/system/cpu, each file's text as the caller's read hands it over (trimmed).
        val sys = mapOf(
            "online" to "0-7",
            "cpufreq/policy0/related_cpus" to "0-3",
            "cpufreq/policy0/scaling_available_frequencies" to "300000 1017600 1804800 ",
            "cpufreq/policy4/related_cpus" to "4-7",
            "cpufreq/policy4/cpuinfo_max_freq" to "2841600",
        )
        val t = readCpuTopology(null, listOf("policy0", "policy4"), { sys[it] }, { (0..7).toSet() })
        assertEquals((0..7).toList(), t.allowed)
        assertEquals(listOf(4, 5, 6, 7), t.fast)
    }
}
