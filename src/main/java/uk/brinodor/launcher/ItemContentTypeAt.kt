/*
 * Adapts a per-app content-type function into an index-based lookup over items.
 */
package uk.brinodor.launcher

internal class ItemContentTypeAt(
    private val contentType: (CatalogApp) -> Any?,
    private val items: List<CatalogApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
