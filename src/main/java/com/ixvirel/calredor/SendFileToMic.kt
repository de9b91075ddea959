/*
 * Runs sendFileWork on Dispatchers.IO, then reloads the sound list and plays the returned sound;
 * failures are logged and surfaced as an error in state.
 */
package com.ixvirel.calredor

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun MainViewModel.sendFileToMic(src: File, title: String) = viewModelScope.launch {
    // The state updates that follow run back on viewModelScope's main dispatcher, not IO.
    withContext(Dispatchers.IO) { runCatching { sendFileWork(title, src) } }
        .onSuccess { sound ->
            _state.value = _state.value.copy(sounds = SoundBoard.list(ctx))
            playSound(sound.id)
        }
        .onFailure { e -> L.e("送麦失败", e); _state.value = _state.value.copy(error = tr("送麦失败：{0}", e.message)) }
}
