/*
 * Draws a nested heading's name as bold 20 sp text, smaller than SectionTitleItem's 28 sp.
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

/** A smaller nested heading inside a section. */
internal class SectionHeadingItem(private val name: String) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Unlike the title's bottom-only padding, space is added above and below so consecutive
        // headings and tiles stay apart.
        Text(name, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
