package ai.garronex

import android.media.AudioDeviceInfo

/**
 * What to listen for: the [words], the [context] they are heard in, an optional
 * [voiceprint] to check against, whether to [trace], and the input [device].
 */
data class WakeOptions @JvmOverloads constructor(
    val words: List<Any>,
    val context: String = "pause",
    val voiceprint: Any? = null,
    val trace: Boolean = false,
    /** Listen on this device instead of the default input; null for the default. */
    val device: AudioDeviceInfo? = null,
) {
    /**
     * Runs for copy() too, since copy() calls this constructor, so every instance has passed
     * checkVoice.
     */
    init {
        checkVoice(voiceprint)
    }
}
