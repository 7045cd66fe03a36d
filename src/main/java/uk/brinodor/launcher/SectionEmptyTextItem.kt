/*
 * Draws a muted placeholder line, with wording chosen by section.
 */
package uk.brinodor.launcher

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The line shown in a section when there is nothing to show. */
internal class SectionEmptyTextItem(private val section: Section) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Only Updates and MyApps have their own wording, and every other Section value falls back
        // to the generic line.
        val text = when (section) {
            Section.Updates -> "Everything is up to date."
            Section.MyApps -> "Apps you can use show up here."
            else -> "No apps here yet."
        }
        // The 12 dp top padding separates the line from whatever sits above it in the section.
        Text(text, modifier = Modifier.padding(top = 12.dp), color = Brand.muted)
    }
}
