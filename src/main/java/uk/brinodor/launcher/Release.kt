package uk.brinodor.launcher

/**
 * Holds a release's version, with an optional published-at string and release notes.
 */
data class Release(val version: String, val publishedAt: String?, val releaseNotes: String?)
