/*
 * Downloads a file model, copying each progress fraction and name into view-model state and
 * DownloadService; any exception is returned inside a Result.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.repo.DownloadService
import com.ixvirel.calredor.repo.ModelRepo

fun downloadFileModelAction(model: MainViewModel, manifest: ModelRepo.Manifest) = runCatching {
    ModelRepo.downloadFileModel(model.ctx, manifest) { frac, s ->
        model._state.value = model._state.value.copy(dlProgress = frac, dlName = s)
        DownloadService.progress(model.ctx, frac, s)
    }
}
