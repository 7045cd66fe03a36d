/*
 * The Application that the start and the tests run the launcher under in Robolectric: it does the
 * device's part that Robolectric leaves out. It installs the stand-in Android Keystore, does what
 * androidx.startup's provider would do (start WorkManager), lets the launcher install apps and
 * post notifications (as the user allows in Android's settings) and starts the stand-in Acme server.
 */
package stubs

import android.Manifest
import android.app.Application
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf

class DeviceApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
        // Robolectric makes a new Application for each test in one JVM, while WorkManager and the
        // view-model factory keep the first in static fields: drop those first.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance", AndroidViewModelFactory::class.java to "_instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // What WorkManagerInitializer does.
        WorkManager.initialize(this, Configuration.Builder().build())
        shadowOf(packageManager).setCanRequestPackageInstalls(true)
        shadowOf(this).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AcmeServer.start()
    }
}
