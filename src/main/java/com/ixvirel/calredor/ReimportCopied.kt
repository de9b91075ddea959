/*
 * Re-extracts model and TTS assets, streaming their progress into state.
 */
package com.ixvirel.calredor

/**
 * Sums both stores' results, and any exception yields -1.
 */
private suspend fun MainViewModel.reimportCopied(): Int = runCatching {
    ModelStore.ensureExtractedFromAssets(ctx) { d, t, f ->
        _state.value = _state.value.copy(importDone = d, importTotal = t, importFile = f)
    } + TtsAssetStore.ensureExtractedFromAssets(ctx) { d, t, f ->
        _state.value = _state.value.copy(importDone = d, importTotal = t, importFile = f)
    }
}.getOrDefault(-1)
