/*
 * Renders a lazy-list item with a "What's new" PageSection whose body is the given text shown
 * through Paragraphs.
 */
package uk.brinodor.launcher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AppPageWhatsNewItem(private val text: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        PageSection("What's new") { Paragraphs(text) }
    }
}
