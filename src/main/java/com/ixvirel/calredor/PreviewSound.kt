/*
 * Previews a sound at the current effect gain and clears the preview key when the callback runs or
 * playback fails.
 */
package com.ixvirel.calredor

internal suspend fun MainViewModel.previewSound(sfx: SoundBoard.Sound, key: String) {
    runCatching {
        SoundPreview.play(sfx.file, _state.value.sfxGain) {
            // The key check leaves a newer preview's marker intact.
            if (_state.value.sfxPreview == key) { _state.value = _state.value.copy(sfxPreview = null) }
        }
    }.onFailure {
        L.e("试听失败", it)
        _state.value = _state.value.copy(
            error = tr("试听失败"), sfxPreview = null
        )
    }
}
