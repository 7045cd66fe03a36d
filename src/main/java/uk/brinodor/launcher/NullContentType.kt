package uk.brinodor.launcher

/**
 * Always returns null, so every item keeps the grid's default content type.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
