/*
 * The start: stands in for the phone that hosts the launcher. The README's start command runs it
 * under Robolectric with DeviceApp (mvn test -Dtest=Start). It launches MainActivity by its launcher
 * intent (or by -Dlink=unboxed://app/<id>, or with -Dextra=show_updates), lets it settle and prints
 * each text on the screen in order. With -Dsteps=FILE it takes a person's steps, one a line, and
 * prints the screen after each:
 *   tap TEXT            taps the control that shows TEXT (or has it as its description)
 *   type LABEL = TEXT   types TEXT into the field labelled LABEL
 *   back                presses Android's back button
 *   wait TEXT           waits up to 20 s for TEXT to show
 *   run update check    runs the daily update check now, as WorkManager would
 *   tap notification    taps the newest notification
 *   sh COMMAND          runs a shell command, e.g. to publish a build in target/stubs/catalog.json
 * It is not a test and checks nothing.
 */
package stubs

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.brinodor.launcher.MainActivity
import uk.brinodor.launcher.UpdateCheck

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun run() {
        val intent = System.getProperty("link").orEmpty().ifEmpty { null }?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (System.getProperty("extra") == "show_updates") intent.putExtra(UpdateCheck.EXTRA_SHOW_UPDATES, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setPackage(app.packageName)).setup()
        show("launched")
        val steps = System.getProperty("steps").orEmpty().ifEmpty { null }?.let { File(it).readLines() } ?: emptyList()
        for (step in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (verb, rest) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            when {
                step == "back" -> activity.get().onBackPressedDispatcher.onBackPressed()
                step == "run update check" -> {
                    val before = notifications.lastOrNull()
                    runUpdateCheck()
                    println("notification: " + (notifications.lastOrNull()?.takeIf { it !== before }?.extras
                        ?.let { "${it.getString("android.title")}: ${it.getString("android.text")}" } ?: "none new"))
                }
                step == "tap notification" -> {
                    notifications.last().contentIntent.send()
                    shadowOf(app).nextStartedActivity?.let { activity.newIntent(it) }
                }
                verb == "tap" -> find((hasText(rest) or hasContentDescription(rest)) and hasClickAction()).performClick()
                verb == "type" -> rest.split("=", limit = 2).let { (label, text) ->
                    find(hasSetTextAction() and hasText(label.trim(), substring = true)).performTextInput(text.trim())
                }
                verb == "wait" -> rule.waitUntil(20_000) { rule.onAllNodes(hasText(rest, substring = true)).fetchSemanticsNodes().isNotEmpty() }
                verb == "sh" -> ProcessBuilder("bash", "-c", rest).inheritIO().start().waitFor()
                else -> println("unknown step: $step")
            }
            show(step)
        }
    }

    /** The first node that matches, scrolled into view first where a list holds it off screen. */
    private fun find(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).also { nodes ->
        if (nodes.fetchSemanticsNodes().none { it.boundsInRoot.width > 0 }) {
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(matcher) }
        }
    }.onFirst().apply { runCatching { performScrollTo() } }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun runUpdateCheck() {
        val work = OneTimeWorkRequestBuilder<UpdateCheck.Worker>().build()
        val manager = WorkManager.getInstance(app)
        manager.enqueue(work).result.get()
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (manager.getWorkInfoById(work.id).get()?.state?.isFinished == true) return
            Thread.sleep(100)
        }
    }

    /** Waits until the screen stops changing, then prints each text on it in order. */
    private fun show(after: String) {
        var last = ""
        repeat(30) {
            rule.waitForIdle()
            val now = screen()
            if (now == last) return@repeat
            last = now
            Thread.sleep(300)
        }
        println("── screen after: $after ──\n$last")
    }

    private fun screen(): String = buildString {
        fun walk(node: SemanticsNode) {
            val c = node.config
            (c.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[field] $it") } ?: emptyList<String>())
                .plus(c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text })
                .plus(c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" })
                .forEach { appendLine("  $it") }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    }
}
