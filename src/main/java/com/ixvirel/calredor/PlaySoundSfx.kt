/*
 * Plays an effect with the gain and loop setting currently held in state.
 */
package com.ixvirel.calredor

/** 按当前的音效音量与循环设置播放音效。 */
internal suspend fun MainViewModel.playSoundSfx(sfx: SoundBoard.Sound): Int {
    return SpeakerSfx.playSfx(sfx.file, _state.value.sfxGain, _state.value.sfxLoop)
}
