package com.ixvirel.calredor.repo

/** Detect whether a URL points at the official repo. */
object OfficialRepo {
    /**
     * Case-insensitive, with backslashes treated as slashes. Matches anywhere in the URL.
     */
    fun isOfficial(url: String) = url.lowercase().replace('\\', '/').contains("example-owner/example-repo")
}
