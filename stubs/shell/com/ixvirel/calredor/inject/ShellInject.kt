/*
 * Stand-in for the shell-privileged injection service (started through Shizuku on a device), which feeds audio into
 * the microphone input of other apps that record, reports the system temperature it can read, and names the app
 * that records. No shell, no audio policy and no recording app exist here: the stand-in is the injection sink. What
 * would be injected is written, as it comes, to a 48 kHz mono 16-bit WAV in the app's files (files/inject/
 * injected.wav, begun anew by each open), and a write takes as long as its audio lasts, as the device's audio path
 * paces the injector. The temperature is the hottest thermal zone the host shows (none: null); no app records from
 * the WAV, so the target is null.
 */
package com.ixvirel.calredor.inject

import android.content.Context

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ShellInject {
    private var out: RandomAccessFile? = null
    private var rate = 48000
    private var samples = 0L
    private var t0 = 0L

    /** Package of the app recording from the injected microphone. */
    val target: String? = null

    fun file(ctx: Context) = File(ctx.filesDir, "inject/injected.wav")

    @Synchronized
    fun open(ctx: Context, sampleRate: Int) {
        close()
        val f = file(ctx).apply { parentFile!!.mkdirs(); delete() }
        rate = sampleRate; samples = 0L; t0 = System.nanoTime()
        out = RandomAccessFile(f, "rw").apply { write(header(0)) }
    }

    /** Injects [n] samples of [pcm]; returns once the audio path has taken them. */
    fun write(pcm: ShortArray, n: Int) {
        val wait = synchronized(this) {
            val o = out ?: return
            val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.asShortBuffer().put(pcm, 0, n)
            o.seek(44 + samples * 2); o.write(b.array())
            samples += n
            o.seek(0); o.write(header(samples))
            t0 + samples * 1_000_000_000L / rate - System.nanoTime()
        }
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
    }

    @Synchronized
    fun close() { runCatching { out?.close() }; out = null }

    /** Hottest thermal zone in °C, or null when none can be read. */
    fun temp(): Float? = File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }.orEmpty()
        .mapNotNull { runCatching { File(it, "temp").readText().trim().toFloat() / 1000f }.getOrNull() }.maxOrNull()

    private fun header(n: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((36 + n * 2).toInt()); put("WAVEfmt ".toByteArray())
        putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt((n * 2).toInt())
    }.array()
}
