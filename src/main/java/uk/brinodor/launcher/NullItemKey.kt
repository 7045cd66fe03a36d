package uk.brinodor.launcher

/**
 * Always returns null, so the grid falls back to its index-based keys.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
