/*
 * Renders a lazy-list item holding an Expandable "Version history" section that lists every
 * release in older, in list order, each as a semibold title line followed by its notes.
 */
package uk.brinodor.launcher

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AppPageVersionHistoryItem(private val older: List<Release>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        Expandable("Version history") {
            for (r in older) {
                // The title is the version, then, only when publishedAt is non-null, three spaces
                // and at most its first 10 characters; a null publishedAt leaves just the version.
                Text(
                    "${r.version}${r.publishedAt?.let { "   " + it.take(10) } ?: ""}",
                    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                    fontWeight = FontWeight.SemiBold
                )
                // A release with null releaseNotes shows a fixed fallback line instead.
                Paragraphs(r.releaseNotes ?: "Improvements and fixes.")
            }
        }
    }
}
