package com.ixvirel.calredor

import java.io.File
import java.nio.file.Files
import java.util.Properties

// One RVC calibration's completed measurements, persisted so that a restarted
// process resumes rather than restarts the device measurement. The format is
// java.util.Properties; a missing or unparsable record is simply re-measured.
// A checkpoint older than 30 minutes or taken at another pitch is discarded.
class RvcTrialProgress(
    private val file: File,
    pitch: Float,
    private val log: (String) -> Unit,
) {
    private val records: Properties = Properties()

    init {
        val now = System.currentTimeMillis()
        // An empty file or one over 32 KiB is never parsed, and the run starts fresh.
        if (file.isFile && file.length() in 1..32_768) {
            // A load that fails partway is cleared so that no partial record survives.
            runCatching { file.inputStream().use { records.load(it) } }.onFailure { records.clear() }
        }
        val created = records.getProperty("created")?.toLongOrNull()
        // The record is kept only if created is within the last 30 minutes and not in the future,
        // so a clock set back also discards it. Pitch is compared as Float.toString text, so 1.0f
        // must match "1.0".
        val fresh: Boolean = created != null && now - 30 * 60_000L <= created && created <= now &&
            records.getProperty("pitch") == pitch.toString()
        if (!fresh) {
            records.clear()
            records.setProperty("created", now.toString())
            records.setProperty("pitch", pitch.toString())
        }
    }

    internal fun quick(p: RvcProfile): RvcQuick? =
        records.getProperty("q ${p.encode()}")?.split(',')?.let { f ->
            runCatching {
                // A wrong field count or a bad number yields null, so that profile is measured
                // again.
                require(f.size == 2)
                RvcQuick(f[0].toLong(), f[1].toLong())
            }.getOrNull()?.also { qc -> log("RVC-CAL resume quick ${p.label()} featMs=${qc.featMs} synMs=${qc.synMs}") }
        }

    internal fun replay(p: RvcProfile): RvcReplay? =
        records.getProperty("r ${p.encode()}")?.split(',')?.let { f ->
            runCatching {
                require(f.size == 10)
                // Fields are read in the order save() joins them. f[8] is outputSpanMs and f[9] is
                // the pending p95.
                RvcReplay(
                    f[0].toInt(), f[1].toInt(), f[2].toLong(), f[3].toLong(), f[4].toLong(),
                    f[5].toLong(), f[6].toInt(), f[7].toInt(), "resumed", f[8].toLong(),
                    pendingAtMixerP95Ms = f[9].toLong(),
                )
            }.getOrNull()?.also { rp -> log("RVC-CAL resume replay ${p.label()} lagP95Ms=${rp.lagP95Ms} drops=${rp.drops} underruns=${rp.underruns}") }
        }

    // A replay without a pending-at-mixer p95 is not persisted, so resume
    // never skips a measurement that lacks it.
    internal fun save(p: RvcProfile, q: RvcQuick) {
        put("q ${p.encode()}", "${q.featMs},${q.synMs}")
    }

    internal fun save(p: RvcProfile, r: RvcReplay) {
        r.pendingAtMixerP95Ms?.let { pendingP95 ->
            put("r ${p.encode()}", listOf(r.blocks, r.outputBlocks, r.elapsedMs, r.lagP50Ms, r.lagP95Ms, r.queueP95Ms, r.drops, r.underruns, r.outputSpanMs, pendingP95).joinToString(","))
        }
    }

    // Best-effort: a write failure costs only resume-after-kill, never the
    // trial itself.
    private fun put(key: String, value: String) {
        records.setProperty(key, value)
        // Each put rewrites the whole property set, not only the changed key.
        runCatching { file.writeAtomic { tmp -> tmp.outputStream().use { records.store(it, null) } } }
            .onFailure { log("RVC-CAL checkpoint write failed: ${it.message}") }
    }

    fun finish() {
        runCatching { Files.deleteIfExists(file.toPath()) }
            .onFailure { log("RVC-CAL checkpoint cleanup failed: ${it.message}") }
    }
}
