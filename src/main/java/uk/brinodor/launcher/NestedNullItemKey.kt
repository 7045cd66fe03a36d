package uk.brinodor.launcher

/**
 * Always returns null, leaving nested items with index-based keys.
 */
private object NestedNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
