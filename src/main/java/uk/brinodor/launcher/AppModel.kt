/*
 * Holds the launcher's screen state as Compose-observable values and drives it from three
 * collaborators: an Api for the network, Storage for persisted settings and an Installer for
 * packages. start() runs once: it checks for a launcher release and, when a token is stored,
 * verifies the user and loads the catalog through refresh(), which in turn passes pending updates
 * to install() when auto-update is on. stateOf works out each app's install state on demand from
 * the progress map, access flags and the installed version. It reads installedTick so cards
 * recompose whenever that counter is bumped. A blocked install is remembered in pendingInstall and
 * resumed from onResume.
 */
package uk.brinodor.launcher

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch

class AppModel(app: Application) : AndroidViewModel(app) {
    val storage = Storage(app)
    private val api = Api(storage)
    private val installer = Installer(app)

    var user by mutableStateOf<User?>(null); private set
    var catalog by mutableStateOf<List<CatalogApp>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null)

    var section by mutableStateOf<Section>(Section.Discover)
    var selectedApp by mutableStateOf<String?>(null)
    var search by mutableStateOf("")

    var launcherUpdate by mutableStateOf<LauncherRelease?>(null); private set
    var showingSettings by mutableStateOf(false)
    var checkedText by mutableStateOf<String?>(null); private set
    var updatingLauncher by mutableStateOf(false); private set

    /**
     * Starts from the stored set and is written back on every toggle, so the two stay equal.
     */
    var favourites by mutableStateOf(storage.favourites); private set
    var showWelcome by mutableStateOf(!storage.welcomeDone)
    var started by mutableStateOf(false); private set

    // How far along each download is, keyed by app id.
    val progress = mutableStateMapOf<String, Float>()

    // Bumped whenever installed state may have changed, so the cards re-read it.
    var installedTick by mutableStateOf(0); private set

    /**
     * App id waiting for install permission; set only by a non-quiet install that lacked
     * permission, and consumed in onResume.
     */
    private var pendingInstall: String? = null

    /**
     * The started flag makes repeat calls return at once. The launcher release check runs even
     * when signed out; without a stored token nothing else happens.
     */
    fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            checkLauncherUpdate()
            if (storage.token == null) return@launch
            try {
                user = api.verify()
                refresh()
            } catch (e: Api.ApiException) {
                // A "signed_out" error clears the local sign-in; any other ApiException becomes
                // the shown message.
                if (e.code == "signed_out") signOutLocally() else message = e.message
            }
        }
    }

    /** Sign in, or finish signing in after a two-step check. */
    suspend fun signIn(email: String, password: String, code: String?) {
        // Email and code are trimmed but the password is passed as typed; exceptions from signIn
        // reach the caller because nothing catches them here.
        user = api.signIn(email.trim(), password, code?.trim())
        refresh()
    }

    /**
     * Local state is cleared only after the server call returns; the launched Job is returned.
     */
    fun signOut() = viewModelScope.launch {
        api.signOut()
        signOutLocally()
    }

    /**
     * Clears the session and catalog but leaves stored favourites, packages and signers alone.
     */
    private fun signOutLocally() {
        storage.token = null
        user = null
        catalog = emptyList()
        selectedApp = null
    }

    /**
     * Returns the Job so checkNow can join it; skipped when signed out or already loading, so
     * overlapping calls never fetch twice.
     */
    fun refresh() = viewModelScope.launch {
        if (user == null || loading) return@launch
        loading = true
        try {
            catalog = api.catalog()
            // A failed re-verify is ignored so the new catalog is still used. After this,
            // knownApps only grows: ids visible now are added to the stored ones and none are
            // removed.
            runCatching { user = api.verify() }
            // Remember which apps can be seen right now.
            storage.knownApps = storage.knownApps + catalog.filter { !(it.hidden && !it.hasAccess) }.map { it.id }
            checkLauncherUpdate()
            // Each quiet install is awaited in turn, so auto-updates download one after another
            // and never open the permission screen.
            if (storage.autoUpdate) updatesAvailable().forEach { install(it, quietly = true) }
        } catch (e: Api.ApiException) {
            if (e.code == "signed_out") signOutLocally() else message = e.message
        } finally {
            // Reset in finally so a failed fetch cannot leave loading stuck and block later
            // refreshes.
            loading = false
        }
    }

    private suspend fun checkLauncherUpdate() {
        // Any failure gives null, so a failed check clears launcherUpdate rather than keeping an
        // older result.
        val release = runCatching { api.launcherRelease() }.getOrNull()
        launcherUpdate = if (release != null && isNewer(release.version, BuildConfig.VERSION_NAME)) release else null
    }

    fun app(id: String?): CatalogApp? = catalog.firstOrNull { it.id == id }

    /** The apps a view should show, for a section or a search. */
    fun apps(section: Section): List<CatalogApp> {
        // A non-blank search overrides the section: it matches name, tagline and description
        // case-insensitively and drops only hidden apps without access. For example, "  Chess "
        // trims to "Chess" and matches "chess puzzles".
        val query = search.trim()
        if (query.isNotEmpty()) {
            return catalog.filter {
                !(it.hidden && !it.hasAccess) &&
                    "${it.name} ${it.tagline.orEmpty()} ${it.description.orEmpty()}"
                        .contains(query, ignoreCase = true)
            }
        }
        // Discover and AllApps give the same list; hidden apps can appear only under Favourites,
        // MyApps, Insider or Updates.
        return when (section) {
            Section.Discover, Section.AllApps -> catalog.filter { !it.hidden }
            Section.Favourites -> catalog.filter { it.id in favourites }
            Section.MyApps -> catalog.filter { it.hasAccess }
            Section.Insider -> catalog.filter { it.hidden && it.hasAccess }
            Section.Updates -> updatesAvailable()
            is Section.Category -> catalog.filter { !it.hidden && it.category == section.name }
        }
    }

    val hasInsider: Boolean get() = catalog.any { it.hidden && it.hasAccess }

    /** Categories that have at least one published app, in a stable order. */
    val categories: List<String>
        get() = catalog.filter { !it.hidden }.mapNotNull { it.category?.takeIf(String::isNotEmpty) }
            .distinct().sorted()

    val isSignedIn: Boolean get() = user != null

    /**
     * Calls stateOf for every catalog app, so each call queries the installed version of each one.
     */
    fun updatesAvailable(): List<CatalogApp> = catalog.filter { stateOf(it) == InstallState.Update }

    /**
     * Clears selection, search and settings so the chosen section shows its own list.
     */
    fun go(s: Section) { section = s; selectedApp = null; search = ""; showingSettings = false }

    /**
     * The current section is kept, so leaving settings returns to it.
     */
    fun openSettings() { showingSettings = true; selectedApp = null; search = "" }

    fun toggleFavourite(app: CatalogApp) {
        // Assigns a new set instead of mutating, so Compose sees the change before it is
        // persisted.
        favourites = if (app.id in favourites) favourites - app.id else favourites + app.id
        storage.favourites = favourites
    }

    // ── Install state ────────────────────────────────────────────────────────

    private fun packageOf(app: CatalogApp): String? = storage.packages[app.id]

    /**
     * Order matters: an active download wins, then missing access, then a missing Android build,
     * then the installed version. With no installed version the state is Install; it is Update
     * only when isNewer reports the build newer, and Open otherwise.
     */
    fun stateOf(app: CatalogApp): InstallState {
        // Read only so Compose tracks it; bumping installedTick makes every card call stateOf
        // again.
        installedTick
        if (progress.containsKey(app.id)) return InstallState.Installing
        if (!app.hasAccess) return InstallState.NeedsAccess
        val build = app.android ?: return InstallState.NotOnAndroid
        val installed = installer.installedVersion(packageOf(app)) ?: return InstallState.Install
        return if (isNewer(build.version, installed)) InstallState.Update else InstallState.Open
    }

    /**
     * Unlike stateOf, this does not read installedTick, so it is not recomposed by the counter.
     */
    fun isInstalled(app: CatalogApp): Boolean = installer.installedVersion(packageOf(app)) != null

    /**
     * Installing and NotOnAndroid fall to the else branch and do nothing.
     */
    fun act(app: CatalogApp) {
        when (stateOf(app)) {
            InstallState.NeedsAccess -> {
                // Without access the app's page opens in the browser, with the id URI-encoded.
                openUrl("${Api.STORE_URL}/app.html?id=${Uri.encode(app.id)}")
            }
            InstallState.Install, InstallState.Update -> viewModelScope.launch { install(app) }
            InstallState.Open -> {
                val pkg = packageOf(app)
                // With no recorded package, Open does nothing; a failed open sets a message.
                if (pkg != null && !installer.open(pkg)) message = "${app.name} can't be opened from here."
            }
            else -> Unit
        }
    }

    /**
     * Download an app and hand the file to the installer together with the
     * build's checksum.
     */
    private suspend fun install(app: CatalogApp, quietly: Boolean = false) {
        // A present progress entry means a download is already running, so a second tap starts no
        // second one.
        val build = app.android ?: return
        if (progress.containsKey(app.id)) return

        if (!installer.canInstall()) {
            if (quietly) return
            // Remember what was wanted, so we can carry on from here.
            pendingInstall = app.id
            installer.openInstallPermission()
            return
        }

        // Set before the download so stateOf reports Installing at once.
        progress[app.id] = 0f
        try {
            val file = api.download(build.downloadUrl, getApplication<Application>().cacheDir) {
                // Download progress fills only 0 to 0.95 of the bar; a half-done download shows
                // 0.475.
                progress[app.id] = it * 0.95f
            }
            val result = installer.install(file, build.sha256)
            // Package name and signer are stored by app id, so stateOf, act and uninstall can find
            // the package later.
            storage.packages = storage.packages + (app.id to result.packageName)
            storage.signers = storage.signers + (app.id to result.signer)
            // Updates stay quiet — never throw something open in the background.
            if (!quietly && storage.openAfterInstall) installer.open(result.packageName)
        } catch (e: Api.ApiException) {
            if (e.code == "signed_out") signOutLocally()
            else if (!quietly || e.code != "install_failed") {
                message = "${app.name}: ${e.message}"
            }
        } finally {
            // Runs on every exit, including other exception types, so the card always leaves
            // Installing and recomposes.
            progress.remove(app.id)
            installedTick++
        }
    }

    fun uninstall(app: CatalogApp) {
        // Apps with no recorded package are ignored.
        val pkg = packageOf(app) ?: return
        installer.uninstall(pkg)
    }

    /** Called when we return to the launcher, e.g. after an install dialog or settings. */
    fun onResume() {
        // Always bumped, because installs, uninstalls or settings changes outside the launcher may
        // have changed installed state.
        installedTick++
        val waiting = pendingInstall?.let { app(it) } ?: return
        // Cleared before the permission check, so a remembered install is tried at most once.
        pendingInstall = null
        if (installer.canInstall()) {
            viewModelScope.launch { install(waiting) }
        } else {
            message = "To install ${waiting.name}, Android needs you to allow Unboxed Apps to install apps. Press Install again to open that setting."
        }
    }

    // ── Updating the launcher itself ─────────────────────────────────────────

    fun updateLauncher() {
        // Does nothing unless a newer release is known.
        val release = launcherUpdate ?: return
        if (!installer.canInstall()) {
            message = "To update, allow Unboxed Apps to install apps in the screen that opens, then press Update again."
            installer.openInstallPermission()
            return
        }
        viewModelScope.launch {
            updatingLauncher = true
            try {
                // The progress lambda is empty; only updatingLauncher marks this work.
                val file = api.download(release.url, getApplication<Application>().cacheDir) {}
                installer.install(file, release.sha256)
            } catch (e: Api.ApiException) {
                message = e.message
            } finally {
                updatingLauncher = false
            }
        }
    }

    /**
     * Signed in, it waits for refresh, which also checks the launcher; otherwise it only checks
     * the launcher. A launcher update plus 1 app gives "...and 1 app can be updated."; 3 apps give
     * "3 apps".
     */
    fun checkNow() = viewModelScope.launch {
        checkedText = null
        if (user != null) refresh().join() else checkLauncherUpdate()
        val appUpdates = updatesAvailable().size
        checkedText = when {
            launcherUpdate != null && appUpdates > 0 -> "Unboxed Apps and $appUpdates app${if (appUpdates == 1) "" else "s"} can be updated."
            launcherUpdate != null -> "A new Unboxed Apps is ready."
            appUpdates > 0 -> "$appUpdates app${if (appUpdates == 1) "" else "s"} can be updated. See Updates."
            else -> "Everything is up to date."
        }
    }

    // ── Permissions ──────────────────────────────────────────────────────────

    fun canInstallApps(): Boolean = installer.canInstall()
    fun openInstallPermission() = installer.openInstallPermission()
    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity starts from the Application context
     * rather than an Activity.
     */
    fun openNotificationSettings() {
        getApplication<Application>().startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getApplication<Application>().packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // ── Storage ──────────────────────────────────────────────────────────────

    private val downloadFiles: Array<File>
        get() = getApplication<Application>().cacheDir.listFiles { f ->
            f.name.startsWith("download-") && f.name.endsWith(".apk")
        } ?: emptyArray()

    /**
     * Total bytes of the cached download-*.apk files; 0 when there are none or listFiles returns
     * null.
     */
    fun downloadsSize(): Long = downloadFiles.sumOf { it.length() }

    fun clearDownloads() {
        // Never pull a file out from under an install in progress.
        if (progress.isNotEmpty() || updatingLauncher) return
        // Deletes only files matching the download pattern; other cache files stay.
        downloadFiles.forEach { it.delete() }
    }

    // ── Links ────────────────────────────────────────────────────────────────

    fun openAccount(path: String = "") {
        // A path of "billing" becomes "/billing"; an empty path opens the base account page.
        val suffix = if (path.isEmpty()) "" else "/$path"
        openUrl("${Api.ACCOUNT_URL}$suffix")
    }

    fun openUrl(url: String) {
        getApplication<Application>().startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Handle the launcher being opened via a link, e.g. unboxed://app/<id>. */
    fun handle(uri: Uri?) {
        if (uri == null) return
        // Only this scheme and host are handled; the first path segment becomes the selected id,
        // and with none selectedApp is null.
        if (uri.scheme == "unboxed" && uri.host == "app") {
            selectedApp = uri.pathSegments.firstOrNull()
            section = Section.AllApps
            showingSettings = false
        }
    }

    fun showUpdates() = go(Section.Updates)
    /**
     * Persisted first, so the welcome screen stays hidden on later launches.
     */
    fun finishWelcome() { storage.welcomeDone = true; showWelcome = false }
}
