package uk.brinodor.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** The launcher's colours. */
object Brand {
    val accent = Color(0xFF9B7BFF)
    val background = Color(0xFF121218)
    val text = Color(0xFFECECF1)
    val sidebar = Color(0xFF18181F)
    val muted = Color(0xFF9A9AA8)
}

/** An app's icon, name and tagline in a grid. */
@Composable
fun Tile(app: CatalogApp, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(8.dp)) {
        AppIcon(app, 56)
        Text(app.name, modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold, maxLines = 1)
        app.tagline?.let { Text(it, color = Brand.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
}

@Composable
fun AppIcon(app: CatalogApp, size: Int) {
    AsyncImage(
        app.icon, null,
        Modifier.size(size.dp).clip(RoundedCornerShape((size / 5).dp)).background(Brand.sidebar),
        contentScale = ContentScale.Crop,
    )
}

/** A titled part of an app's page. */
@Composable
fun PageSection(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** Text split into paragraphs at blank lines. */
@Composable
fun Paragraphs(text: String) {
    text.split(Regex("\n\\s*\n")).filter { it.isNotBlank() }.forEach {
        Text(it.trim(), modifier = Modifier.padding(bottom = 6.dp), color = Brand.text)
    }
}

@Composable
fun Screenshot(url: String, modifier: Modifier, onClick: () -> Unit) {
    AsyncImage(
        url, "Screenshot",
        // A phone-shaped frame keeps its place while the image loads.
        modifier.aspectRatio(9f / 16f, matchHeightConstraintsFirst = true).clip(RoundedCornerShape(10.dp))
            .background(Brand.sidebar).clickable(onClick = onClick),
        contentScale = ContentScale.Fit,
    )
}

/** A heading that shows or hides what is under it when tapped. */
@Composable
fun Expandable(title: String, content: @Composable () -> Unit) {
    var open by rememberSaveable(title) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 6.dp)) {
            Text(title, modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(if (open) "−" else "+", fontSize = 18.sp, color = Brand.accent)
        }
        if (open) content()
    }
}
