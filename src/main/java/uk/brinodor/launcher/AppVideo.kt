package uk.brinodor.launcher

/**
 * thumb is null when the catalog video has no thumbnail.
 */
data class AppVideo(val id: String, val title: String, val thumb: String?, val url: String)
