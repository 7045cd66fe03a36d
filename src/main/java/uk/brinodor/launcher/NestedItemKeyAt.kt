/*
 * Maps a grid index to a key by applying key to items[index].
 */
package uk.brinodor.launcher

private class NestedItemKeyAt(
    private val key: (CatalogApp) -> Any,
    private val items: List<CatalogApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
