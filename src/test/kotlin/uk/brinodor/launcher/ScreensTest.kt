/*
 * Drives the Compose screens of MainActivity under Robolectric. The tests cover the welcome page
 * and sign-in (with and without a code), the store's sections and search, the app page with its
 * screenshot viewer, install and favourites, and settings with the launcher update and sign-out.
 * The activity is built lazily, and the test reads the same AppModel the activity uses. The
 * helpers find nodes by their visible text and wait until that text appears or disappears.
 */
package uk.brinodor.launcher

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties.HorizontalScrollAxisRange
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The rule is empty because Robolectric creates the activity; the rule only finds and drives
     * its Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * Asking the activity's ViewModelProvider returns the model the screens are showing, so the
     * test can read and set its state.
     */
    private val model by lazy { ViewModelProvider(activity.get())[AppModel::class.java] }

    private fun tap(text: String) =
        rule.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * The text field is found by its label, which Compose reports as part of the field's text.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    private fun gone(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    /**
     * This fails after 10 seconds if the text never appears.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { !gone(text) }
    private fun scrollTo(matcher: SemanticsMatcher) =
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(VerticalScrollAxisRange)).performScrollToNode(matcher)

    private fun signIn(email: String = "ada@example.com", password: String = "analytical", code: String? = null) {
        // The welcome page comes only before the first sign-in, so the helper passes it only when
        // the model still shows it.
        if (model.showWelcome) tap("Get started")
        type("Email", email)
        type("Password", password)
        tap("Sign in")
        if (code != null) {
            // The code field appears only after the server has answered code_required.
            waitFor("6-digit code")
            type("6-digit code", code)
            tap("Sign in")
        }
    }

    private fun openNotes() {
        // A deep link delivered to the running activity opens the notes page.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("unboxed://app/notes")))
        waitFor("Quick notes that sync")
    }

    @Test fun welcomeThenSignIn() {
        assert(model.showWelcome)
        rule.onNodeWithText("Welcome to Unboxed Apps").assertIsDisplayed()
        signIn(password = "wrong")
        waitFor("That email and password don't match.")
        // A failed sign-in already counts as having passed the welcome page.
        assert(model.storage.welcomeDone)
        // The text is replaced rather than typed, because typing would append to the wrong
        // password.
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("analytical")
        tap("Sign in")
        waitFor("Acme Chess")
    }

    @Test fun signInWithCode() {
        signIn("grace@example.com", "compiler", code = "246810")
        waitFor("Acme Chess")
        assertEquals("Grace Hopper", model.user?.name)
    }

    @Test fun sectionsAndSearch() {
        signIn()
        waitFor("Acme Chess")
        tap("My apps")
        waitFor("Acme Notes")
        // My apps lists notes but not chess, which the account cannot use.
        assert(gone("Acme Chess"))
        tap("Insider")
        waitFor("Acme Beta")
        tap("Updates")
        waitFor("Everything is up to date.")
        // The search finds Acme Chess by "puzzles", a word that is not in its name.
        rule.onNode(hasSetTextAction() and hasText("Search apps")).performTextInput("puzzles")
        waitFor("Acme Chess")
        assert(gone("Acme Notes"))
        // An update notification's tap opens Updates.
        activity.newIntent(Intent().putExtra(UpdateCheck.EXTRA_SHOW_UPDATES, true))
        waitFor("Everything is up to date.")
        // The message is set on the UI thread, so Compose sees the change.
        rule.runOnUiThread { model.message = "Something to say" }
        tap("Dismiss")
        rule.waitUntil { gone("Something to say") }
    }

    @Test fun appPageInstallAndViewer() {
        signIn()
        openNotes()
        for (text in listOf("Acme Labs", "Android · Windows · macOS", "Highlights", "No ads", "Checklists", "A quick tour",
                "Folders for your notes.", "Version history", "Storage: 20 MB", "Privacy", "Is there a web version?")) {
            scrollTo(hasText(text, substring = true))
        }
        scrollTo(hasContentDescription("Screenshot"))
        // The screenshot row is scrolled to its second item, so that item can be clicked.
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(HorizontalScrollAxisRange)).performScrollToIndex(1)
        rule.onAllNodesWithContentDescription("Screenshot")[1].performClick()
        // The viewer's counter shows the position of the opened screenshot out of three.
        waitFor("2 / 3")
        tap("Close")
        scrollTo(hasText("Install"))
        tap("Install")
        waitFor("Open")
        tap("Uninstall")
        tap("☆ Favourite")
        tap("← All apps")
        tap("Favourites")
        waitFor("Acme Notes")
        // A new Storage reads back the saved favourites, which shows the favourite was stored and
        // not only held in memory.
        assertEquals(setOf("notes"), Storage(app).favourites)
    }

    @Test fun settingsAndSignOut() {
        signIn()
        waitFor("Acme Chess")
        // While sign-in's refresh still runs, Check for updates joins no fetch of its own.
        await { !model.loading }
        tap("⚙")
        tap("Update apps automatically")
        // The switch writes to storage at once.
        assertFalse(Storage(app).autoUpdate)
        tap("Check for updates now")
        waitFor("A new Unboxed Apps is ready.")
        tap("Update")
        await { app.packageManager.getPackageInfo(app.packageName, 0).versionName == "1.1.0" }
        tap("Billing")
        // Billing opens the account's billing page in a browser.
        assertEquals("https://account.acme.example/billing", shadowOf(app).nextStartedActivity.dataString)
        tap("Sign out")
        // After sign-out, the sign-in form with its Password field comes back.
        waitFor("Password")
    }
}
