/*
 * Renders the app at a grid index as a Tile wired to the shared model.
 */
package uk.brinodor.launcher

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class NestedTileItemContent(
    private val items: List<CatalogApp>,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val app = items[index]
        // The lambda given to Tile writes this app's id into model.selectedApp.
        Tile(app) { model.selectedApp = app.id }
    }
}
