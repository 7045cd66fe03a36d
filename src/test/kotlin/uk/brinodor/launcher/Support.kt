package uk.brinodor.launcher

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done], while the network and the installer work on other threads. */
fun await(done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    error("timed out")
}

/** The stand-in server's catalog, which it reads on each request; [edit] changes it for one block. */
fun <T> withCatalog(edit: (String) -> String, block: () -> T): T {
    val file = File(System.getProperty("stubs.out"), "catalog.json")
    val original = file.readText()
    file.writeText(edit(original))
    try {
        return block()
    } finally {
        file.writeText(original)
    }
}

/**
 * A model signed in as the stand-in's first account, with the catalog loaded. Install results of
 * earlier tests are dropped: Robolectric numbers each test's installer sessions from 1 again.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun signedInModel(): AppModel = AppModel(app).apply {
    InstallEvents.results.resetReplayCache()
    kotlinx.coroutines.runBlocking { signIn("ada@example.com", "analytical", null) }
    await { catalog.isNotEmpty() && !loading }
}

/** Installs Acme Notes through the model and waits until the install has ended. */
fun AppModel.installNotes() {
    act(app("notes")!!)
    await { progress.isEmpty() && installedTick > 0 }
}
