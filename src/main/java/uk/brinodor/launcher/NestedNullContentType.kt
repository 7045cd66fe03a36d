package uk.brinodor.launcher

/**
 * Always returns null, leaving nested items with the default content type.
 */
private object NestedNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
