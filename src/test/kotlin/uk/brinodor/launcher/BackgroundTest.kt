/*
 * Runs the background parts of the launcher under Robolectric. These are the WorkManager update
 * check and the notification it posts, the scheduling of that check, and the licence content
 * provider that installed apps call. Each test builds its own signed-in model. The helper
 * runUpdateCheck runs one instance of the worker and waits for it to finish, and the helper
 * license calls the provider and returns only its error string.
 */
package uk.brinodor.launcher

import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * Robolectric's shadow of the notification manager, which lets the tests read every
     * notification that was posted.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun runUpdateCheck() {
        val work = OneTimeWorkRequestBuilder<UpdateCheck.Worker>().build()
        // result.get() blocks until the enqueue is done; the work itself then runs on
        // WorkManager's threads, which is why await keeps polling its state.
        WorkManager.getInstance(app).enqueue(work).result.get()
        await { WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test fun dailyCheckNotifiesOnce() {
        val model = signedInModel()
        model.storage.autoUpdate = false
        model.installNotes()
        // Every "2.0.0" in the catalog becomes "2.1.0", so the installed notes build is now older.
        // Together with the launcher's own release, that makes the two updates named in the title.
        withCatalog({ it.replace("2.0.0", "2.1.0") }) {
            runUpdateCheck()
            val posted = notifications.allNotifications.single()
            assertEquals("2 updates ready", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
            assertEquals("Acme Notes and Unboxed Apps have new versions. Tap to install.", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
            // After clear, a second check on the same catalog must post nothing, so each update is
            // notified once.
            UpdateCheck.clear(app)
            runUpdateCheck()
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    @Test fun scheduledAtStart() {
        UpdateCheck.schedule(app)
        // Scheduling uses the unique name daily-update-check, so exactly one work entry exists
        // under it.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily-update-check").get().size)
    }

    private fun license(method: String = "license", appId: String = "notes"): String? =
        app.contentResolver.call(Uri.parse("content://uk.brinodor.launcher.license"), method, appId, null as Bundle?)
            ?.getString("error")

    @Test fun licenceBranches() {
        val model = signedInModel()
        model.installNotes()
        assertEquals("unknown_request", license(method = "other"))
        // The caller here is not the recorded package.
        assertEquals("not_allowed", license())
        // This makes the test process's own uid report the notes package, so the provider sees the
        // installed notes app as the caller.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), "com.acme.notes")
        // The caller is notes, but the request names chess, so it is refused.
        assertEquals("not_allowed", license(appId = "chess"))
        // The licence server always refuses; its code is passed on.
        assertEquals("no_access", license())
        // Recording a signer that is not the installed one must fail the signer check, even though
        // the caller's package is right.
        model.storage.signers = mapOf("notes" to "another signer")
        assertEquals("not_allowed", license())
        // The real signer is put back, so the only thing left to fail is the missing token.
        model.storage.signers = mapOf("notes" to Installer(app).installedSigner("com.acme.notes")!!)
        model.storage.token = null
        assertEquals("signed_out", license())
    }
}
