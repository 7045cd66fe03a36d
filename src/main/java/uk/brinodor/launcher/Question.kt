package uk.brinodor.launcher

/**
 * Holds one question and its answer as two plain strings.
 */
data class Question(val q: String, val a: String)
