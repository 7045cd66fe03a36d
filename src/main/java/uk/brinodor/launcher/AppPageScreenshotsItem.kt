/*
 * Renders a lazy-list item that places a PageSection titled "Screenshots" around a horizontally
 * scrolling row of screenshot URLs, each 300dp tall and spaced 14dp apart, and reports a chosen
 * shot back through onShot.
 */
package uk.brinodor.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppPageScreenshotsItem(
    private val shots: List<String>,
    private val onShot: (List<String>, Int) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        PageSection("Screenshots") {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The lambda handed to Screenshot passes the whole list plus the index, e.g. the
                // third shot calls onShot(shots, 2).
                itemsIndexed(shots) { i, url -> Screenshot(url, Modifier.height(300.dp), { onShot(shots, i) }) }
            }
        }
    }
}
