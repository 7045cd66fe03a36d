/*
 * Supplies per-page pager content that shows one screenshot URL per page, loaded with Coil's
 * AsyncImage, filling the page and scaled to fit within fixed padding.
 */
package uk.brinodor.launcher

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class LightboxPageContent(private val shots: List<String>) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pager: PagerScope, page: Int) {
        // page indexes shots directly, so the pager's page count must not exceed shots.size; the
        // description is 1-based, e.g. page 0 reads "Screenshot 1".
        AsyncImage(
            shots[page], "Screenshot ${page + 1}",
            Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 64.dp), contentScale = ContentScale.Fit
        )
    }
}
