/*
 * Follows apps through the model's install flow on Robolectric's package manager. The APK is
 * downloaded from the local server and checked against its sha256, then committed through the
 * installer shadow in stubs. The tests cover the Install, Installing, Open and Update states,
 * opening and uninstalling an app, a damaged download, a conflicting install, automatic updates
 * after a catalog load, and the launcher updating itself. The waits use await, because downloads
 * and installs run on other threads.
 */
package uk.brinodor.launcher

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private fun AppModel.notes() = app("notes")!!

    @Test fun installThenOpen() {
        val model = signedInModel()
        assertEquals(InstallState.Install, model.stateOf(model.notes()))
        model.act(model.notes())
        // act changes the state to Installing before the download has finished.
        assertEquals(InstallState.Installing, model.stateOf(model.notes()))
        await { model.stateOf(model.notes()) == InstallState.Open }
        // Once installed, the model records the package name under the catalog id.
        assertEquals("com.acme.notes", model.storage.packages["notes"])
        // Open after install started the app's launcher activity.
        assertEquals("com.acme.notes", shadowOf(app).nextStartedActivity.component?.packageName)
        model.uninstall(model.notes())
        // Uninstall only starts the system's delete activity; it does not remove the package.
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).nextStartedActivity.action)
        // Without access, the store's page opens instead.
        model.act(model.app("chess")!!)
        assertEquals("https://apps.acme.example/app.html?id=chess", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun badChecksumEndsInMessage() {
        val model = signedInModel()
        val build = model.notes().android!!
        // A copy of notes whose sha256 cannot match the served file, so the download fails its
        // check.
        val damaged = model.notes().copy(builds = mapOf("android" to build.copy(sha256 = "0".repeat(64))))
        model.act(damaged)
        await { model.message != null }
        assertEquals("Acme Notes: The download was damaged. Please try again.", model.message)
        // After the failure, the app offers Install again rather than staying in Installing.
        assertEquals(InstallState.Install, model.stateOf(damaged))
    }

    @Test fun failedStatusReachesCaller() {
        // Another app already holds the package name under another signer.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.acme.notes"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("00"))
        })
        val model = signedInModel()
        model.installNotes()
        assertEquals(
            "Acme Notes: A different version of this app is already installed. Uninstall it first, then try again.",
            model.message,
        )
    }

    @Test fun autoUpdateAfterCatalogLoad() {
        val model = signedInModel()
        model.installNotes()
        // A newer build that isn't an APK fails quietly.
        withCatalog({ it.replace("notes-2.0.0.apk", "../catalog.json").replace("\"2.0.0\"", "\"2.1.0\"") }) {
            model.refresh()
            // This waits until the catalog load, and any automatic update it began, has ended.
            await { !model.loading && model.progress.isEmpty() }
        }
        // The failed automatic update leaves no message for the user.
        assertNull(model.message)
        // The installed build is still 2.0.0, so the app still shows Update.
        assertEquals(InstallState.Update, model.stateOf(model.notes()))
        // This time the newer build is a real APK, so the automatic update installs it and the
        // state becomes Open.
        withCatalog({ it.replace("2.0.0", "2.1.0") }) {
            model.refresh()
            await { model.stateOf(model.notes()) == InstallState.Open }
        }
        assertEquals("2.1.0", app.packageManager.getPackageInfo("com.acme.notes", 0).versionName)
    }

    @Test fun launcherUpdates() {
        val model = signedInModel()
        // The server's launcher.php offers release 1.1.0.
        assertEquals("1.1.0", model.launcherUpdate?.version)
        model.updateLauncher()
        await { !model.updatingLauncher }
        // The launcher's own package now reports the new version.
        assertEquals("1.1.0", app.packageManager.getPackageInfo(app.packageName, 0).versionName)
    }
}
