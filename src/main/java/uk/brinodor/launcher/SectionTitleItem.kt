/*
 * Draws a section's title as bold 28 sp text, the largest text among these section items.
 */
package uk.brinodor.launcher

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The label shown above a launcher section. */
internal class SectionTitleItem(private val title: String) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Only bottom padding is applied, so the gap to the section's first content is 12 dp.
        Text(title, modifier = Modifier.padding(bottom = 12.dp), fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}
