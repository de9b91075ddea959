package com.ixvirel.calredor

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

// URIs shared into the app.
object SharedIn {
    /**
     * Starts empty; collectors see only the most recent list.
     */
    val uris = MutableStateFlow<List<Uri>>(emptyList())

    @Volatile var toSfx = false
}
