/*
 * Downloads a repository model, optionally only its missing parts, sending each progress update to
 * both view-model state and DownloadService; runCatching wraps failures into a Result.
 */
package com.ixvirel.calredor

import com.ixvirel.calredor.repo.DownloadService
import com.ixvirel.calredor.repo.ModelRepo

fun downloadRepoModelAction(
    model: MainViewModel,
    manifest: ModelRepo.Manifest,
    m: ModelRepo.RModel,
    onlyMissing: Boolean
) = runCatching {
    ModelRepo.download(model.ctx, manifest, m, onlyMissing) { f, s ->
        model._state.value = model._state.value.copy(dlProgress = f, dlName = s)
        DownloadService.progress(model.ctx, f, s)
    }
}
