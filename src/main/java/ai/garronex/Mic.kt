/*
 * Captures mono float audio from the microphone at `rate`. `open` checks the permission, builds
 * the `AudioRecord`, sets up its effects and a silencing callback, and starts recording; each
 * refusal throws a `GarronexException` with its own code. `read` and `backlogMs` need a successful
 * `open` first, and `close` undoes everything that `open` set up. The record, its effects, the
 * callback, the frame count `read`, and the `ts`/`base` pair for backlog tracking are all shared
 * between these calls.
 */
package ai.garronex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Process

/** Mono float capture from the microphone. */
class Mic(
  private val context: Context,
  private val echoCancellation: Boolean,
  @Volatile var device: AudioDeviceInfo?,
  private val rate: Int = RATE,
) {
  companion object {
    const val RATE = 16_000
    /** Raises the calling thread to urgent audio priority. */
    fun urgent() =
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
  }

  private var record: AudioRecord? = null
  private val effects = ArrayList<AudioEffect>()
  private var callback: Any? = null

  /** Open and start, throwing a typed error on refusal. */
  @Throws(GarronexException::class)
  fun open(onSilenced: (Boolean) -> Unit) {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
      != PackageManager.PERMISSION_GRANTED
    ) {
      throw GarronexException(
        "mic.denied",
        "RECORD_AUDIO is not granted: ask for it before opening an input.",
      )
    }
    // Echo cancellation selects the communication source; otherwise the recognition source is
    // used.
    val source = if (echoCancellation)
      MediaRecorder.AudioSource.VOICE_COMMUNICATION
    else MediaRecorder.AudioSource.VOICE_RECOGNITION
    val minimum = AudioRecord.getMinBufferSize(
      rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT,
    )
    // `getMinBufferSize` reports an unsupported format with a negative error code, so any value of
    // zero or less means no usable microphone.
    if (minimum <= 0) {
      throw GarronexException(
        "mic.not-found",
        "No microphone takes $rate Hz mono float here ($minimum).",
      )
    }
    // floats are 4 bytes: at least two seconds of audio
    val buffer = maxOf(minimum, rate shl 3)
    val record = AudioRecord(
      source, rate, AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_FLOAT, buffer,
    )
    // The record is released here and never stored, so no later `close` touches it.
    if (record.state != AudioRecord.STATE_INITIALIZED) {
      record.release()
      throw GarronexException(
        "mic.busy",
        "The microphone could not be opened: another app or a call may hold it.",
      )
    }
    // `device` is volatile and read once here; changing it later has no effect on a record that is
    // already open.
    device?.let { record.setPreferredDevice(it) }
    val session = record.audioSessionId
    // Every effect created goes into `effects` so that `close` releases it.
    if (echoCancellation && AcousticEchoCanceler.isAvailable()) {
      AcousticEchoCanceler.create(session)?.let {
        it.setEnabled(true)
        effects.add(it)
      }
    }
    // Platform noise suppression and gain control are kept off.
    if (NoiseSuppressor.isAvailable()) {
      NoiseSuppressor.create(session)?.let {
        it.setEnabled(false)
        effects.add(it)
      }
    }
    if (AutomaticGainControl.isAvailable()) {
      AutomaticGainControl.create(session)?.let {
        it.setEnabled(false)
        effects.add(it)
      }
    }
    if (Build.VERSION.SDK_INT >= 29) {
      val cb = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(
          configs: MutableList<AudioRecordingConfiguration>,
        ) {
          // Only the configuration for this record's own session is reported, on the main
          // executor.
          configs.firstOrNull { it.clientAudioSessionId == session }
            ?.let { onSilenced(it.isClientSilenced) }
        }
      }
      // The callback is kept in a field so that `close` can unregister it.
      record.registerAudioRecordingCallback(context.mainExecutor, cb)
      callback = cb
    }
    try {
      record.startRecording()
    } catch (e: IllegalStateException) {
      // Storing the record before `close` lets `close` unregister the callback, release the
      // effects and release the record.
      this.record = record
      close()
      throw GarronexException("mic.busy", "The microphone could not start: ${e.message}")
    }
    // `startRecording` can return without throwing and still not be recording.
    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
      this.record = record
      close()
      throw GarronexException(
        "mic.busy",
        "The microphone did not start: another app or a call may hold it.",
      )
    }
    this.record = record
    // Resets the frame count and the backlog minimum, so a reopen starts measuring afresh.
    read = 0
    base = Double.MAX_VALUE
  }

  /** Frames read since open. */
  var read = 0L
    private set

  /** Block until the hop is full; >0 frames read, <0 on error
   *  (-1 when a read returns nothing). */
  fun read(hop: FloatArray): Int {
    // Before `open` or after `close`, this returns at once instead of blocking.
    val record = record ?: return AudioRecord.ERROR_INVALID_OPERATION
    var off = 0
    while (off < hop.size) {
      val n = record.read(
        hop, off, hop.size - off, AudioRecord.READ_BLOCKING,
      )
      // Frames from earlier partial reads of this hop are dropped on failure, and the `read` count
      // is left unchanged.
      if (n < 0) return n   // errors are passed through
      if (n == 0) return -1
      off += n
    }
    read += off
    return off
  }

  /** The audio backlog from the capture timestamp: frames captured
   *  but not yet read, in ms of audio, measured against the lowest
   *  backlog seen since open. */
  fun backlogMs(): Double? {
    val record = record ?: return null
    if (record.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) != AudioRecord.SUCCESS) {
      return null
    }
    val ns = System.nanoTime()
    // At 16000 Hz, with `framePosition` 32000 and 50 ms since the timestamp, captured is 32000 +
    // 800 = 32800 frames.
    val captured = ts.framePosition + (ns - ts.nanoTime) * rate / 1e9
    val lag = captured - read
    // The first call sets `base` to its own lag and returns 0. Later, with `base` 480 and a lag of
    // 800, it returns 320 frames, which is 20 ms.
    base = minOf(base, lag)
    return (lag - base) * 1e3 / rate
  }

  fun close() {
    // A second `close` returns here.
    val r = record ?: return
    // Clearing `record` first makes `read` and `backlogMs` fail fast from now on.
    record = null
    if (Build.VERSION.SDK_INT >= 29) {
      (callback as? AudioManager.AudioRecordingCallback)?.let {
        r.unregisterAudioRecordingCallback(it)
      }
    }
    callback = null
    effects.forEach { it.release() }
    effects.clear()
    // `release` still runs when `stop` throws.
    try { r.stop() } catch (e: IllegalStateException) { /* never started */ }
    r.release()
  }

  /**
   * Reused by every `backlogMs` call.
   */
  private val ts = AudioTimestamp()
  private var base = Double.MAX_VALUE
}
