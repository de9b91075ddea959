package com.ixvirel.calredor

import com.ixvirel.calredor.repo.ModelRepo

/** Fetches the manifests from the given URLs; a failure comes back as a failed Result. */
internal suspend fun MainViewModel.refreshManifests(urls: List<String>): Result<ModelRepo.Manifest> =
    runCatching { ModelRepo.fetchAll(urls) }
