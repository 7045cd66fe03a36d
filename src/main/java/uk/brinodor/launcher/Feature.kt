/*
 * Holds one feature entry: a title, its text and an optional image.
 */
package uk.brinodor.launcher

data class Feature(
    val title: String,
    val text: String,
    val image: String?,
)
