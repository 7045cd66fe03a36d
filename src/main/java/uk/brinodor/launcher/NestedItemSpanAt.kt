/*
 * Adapts a per-app span function so the grid can ask for spans by index.
 */
package uk.brinodor.launcher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class NestedItemSpanAt(
    private val span: (LazyGridItemSpanScope, CatalogApp) -> GridItemSpan,
    private val items: List<CatalogApp>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's scope is passed on unchanged, so span can size from values such as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
