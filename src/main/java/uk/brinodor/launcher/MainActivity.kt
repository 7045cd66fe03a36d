package uk.brinodor.launcher

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The launcher's one activity: it starts the model, hands it its intents and shows its screens. */
class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UpdateCheck.schedule(this)
        model.start()
        if (savedInstanceState == null) show(intent)
        setContent {
            UnboxedTheme {
                LaunchedEffect(model.showWelcome) { if (!model.showWelcome) askForNotifications() }
                Launcher(model)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(intent)
    }

    override fun onResume() {
        super.onResume()
        model.onResume()
    }

    private fun show(intent: Intent) {
        model.handle(intent.data)
        if (intent.getBooleanExtra(UpdateCheck.EXTRA_SHOW_UPDATES, false)) {
            model.showUpdates()
            UpdateCheck.clear(this)
        }
    }

    /** Asks once, after the welcome, for the permission that update notifications need. */
    private fun askForNotifications() {
        if (model.storage.askedNotifications || UpdateCheck.canNotify(this)) return
        model.storage.askedNotifications = true
        askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

internal val Section.title: String
    get() = when (this) {
        Section.Discover -> "Discover"
        Section.Updates -> "Updates"
        Section.Insider -> "Insider"
        Section.MyApps -> "My apps"
        Section.Favourites -> "Favourites"
        Section.AllApps -> "All apps"
        is Section.Category -> name
    }

@Composable
fun Launcher(model: AppModel) {
    Box(Modifier.fillMaxSize().background(Brand.background)) {
        when {
            model.showWelcome -> Welcome(model::finishWelcome)
            !model.isSignedIn -> SignIn(model)
            else -> Main(model)
        }
        model.message?.let { text ->
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
                    .background(Color(0xFF2A2A35), RoundedCornerShape(10.dp)).padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text, modifier = Modifier.weight(1f))
                TextButton({ model.message = null }) { Text("Dismiss") }
            }
        }
    }
}

@Composable
private fun Welcome(onDone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(Chrome.pagePadding),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.logo), null, Modifier.size(96.dp))
        Text("Welcome to Unboxed Apps", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Every app in your Acme account, installed and kept up to date in one place.", color = Brand.muted)
        Button(onDone) { Text("Get started") }
    }
}

@Composable
private fun SignIn(model: AppModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Null until the server asks for the 6-digit code.
    var code by rememberSaveable { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Chrome.pagePadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Sign in", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        code?.let {
            OutlinedTextField(
                it, { v -> code = v }, Modifier.fillMaxWidth(), label = { Text("6-digit code") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(enabled = !busy, onClick = {
            busy = true
            error = null
            scope.launch {
                try {
                    model.signIn(email, password, code)
                } catch (e: Api.ApiException) {
                    if (e.code == "code_required") code = code ?: ""
                    error = e.message
                } finally {
                    busy = false
                }
            }
        }) { Text("Sign in") }
    }
}

@Composable
private fun Main(model: AppModel) {
    BackHandler(model.selectedApp != null || model.showingSettings) {
        model.selectedApp = null
        model.showingSettings = false
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= Chrome.wideScreen
        Row {
            if (wide) {
                Column(Modifier.width(Chrome.sidebarWidth).fillMaxHeight().background(Brand.sidebar).padding(12.dp)) {
                    Row(Modifier.height(Chrome.topBarHeight), verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.logo), null, Modifier.size(28.dp))
                        Text("Unboxed Apps", modifier = Modifier.padding(start = 10.dp), fontWeight = FontWeight.Bold)
                    }
                    Navigation(model)
                }
            }
            Column(Modifier.weight(1f)) {
                TopBar(model)
                if (!wide) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp)) { Navigation(model) }
                if (model.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                model.launcherUpdate?.let { release ->
                    Row(
                        Modifier.fillMaxWidth().background(Brand.accent.copy(alpha = 0.18f)).padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Unboxed Apps ${release.version} is ready.", modifier = Modifier.weight(1f))
                        if (model.updatingLauncher) Text("Updating…", color = Brand.muted)
                        else TextButton(model::updateLauncher) { Text("Update") }
                    }
                }
                val app = model.app(model.selectedApp)
                when {
                    model.showingSettings -> SettingsScreen(model)
                    app != null -> AppPage(model, app)
                    else -> SectionGrid(model)
                }
            }
        }
    }
}

@Composable
private fun Navigation(model: AppModel) {
    val sections = listOfNotNull(
        Section.Discover, Section.Updates, Section.Insider.takeIf { model.hasInsider },
        Section.MyApps, Section.Favourites, Section.AllApps,
    ) + model.categories.map { Section.Category(it) }
    for (s in sections) {
        val selected = !model.showingSettings && model.selectedApp == null && model.search.isBlank() && model.section == s
        Text(
            s.title,
            Modifier.height(Chrome.rowHeight).clip(RoundedCornerShape(8.dp))
                .background(if (selected) Brand.accent.copy(alpha = 0.2f) else Color.Transparent)
                .clickable { model.go(s) }.padding(horizontal = 12.dp).wrapContentHeight(),
            color = if (selected) Brand.accent else Brand.text,
        )
    }
}

@Composable
private fun TopBar(model: AppModel) {
    Row(
        Modifier.fillMaxWidth().height(Chrome.topBarHeight).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicTextField(
            model.search, { model.search = it; model.selectedApp = null; model.showingSettings = false },
            Modifier.weight(1f), singleLine = true,
            textStyle = TextStyle(color = Brand.text, fontSize = 14.sp), cursorBrush = SolidColor(Brand.accent),
        ) { field ->
            Box(
                Modifier.height(Chrome.searchHeight).background(Brand.sidebar, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (model.search.isEmpty()) Text("Search apps", color = Brand.muted, fontSize = 14.sp)
                field()
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            "⚙", Modifier.size(Chrome.buttonSize).clip(RoundedCornerShape(8.dp)).clickable { model.openSettings() }
                .wrapContentHeight(), fontSize = 18.sp, color = Brand.text,
        )
    }
}

/** The apps of the current section, or of the search, as a grid of tiles. */
@Composable
private fun SectionGrid(model: AppModel) {
    val section = model.section
    val searching = model.search.isNotBlank()
    val apps = model.apps(section)
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    LazyVerticalGrid(
        GridCells.Adaptive(150.dp), Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Chrome.pagePadding, 12.dp),
    ) {
        item(span = full) { SectionTitleItem(if (searching) "Search" else section.title)(this) }
        when {
            apps.isEmpty() -> item(span = full) { SectionEmptyTextItem(section)(this) }
            // Discover groups its apps by category, each under its own heading.
            section == Section.Discover && !searching ->
                apps.groupBy { it.category.orEmpty() }.toSortedMap().forEach { (category, group) ->
                    if (category.isNotEmpty()) item(span = full) { SectionHeadingItem(category)(this) }
                    tiles(group, model)
                }
            else -> tiles(apps, model)
        }
    }
}

private fun LazyGridScope.tiles(apps: List<CatalogApp>, model: AppModel) {
    items(
        apps.size,
        key = ItemKeyAt({ it.id }, apps),
        span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, apps),
        contentType = ItemContentTypeAt(NullContentType, apps),
    ) { TileItemContent(apps, model)(this, it) }
}
