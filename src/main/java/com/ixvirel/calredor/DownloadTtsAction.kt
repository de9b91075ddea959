/*
 * Downloads TTS assets into TtsAssetStore's directory, copying each progress update into
 * view-model state and DownloadService; exceptions come back inside the returned Result.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.repo.DownloadService
import com.ixvirel.calredor.repo.ModelRepo

fun downloadTtsAction(manifest: ModelRepo.Manifest, model: MainViewModel) = runCatching {
    ModelRepo.downloadTts(manifest, TtsAssetStore.dir(model.ctx)) { frac, s ->
        model._state.value = model._state.value.copy(dlProgress = frac, dlName = s)
        DownloadService.progress(model.ctx, frac, s)
    }
}
