/*
 * The Application that the start and the tests run the launcher under in Robolectric: it does the
 * device's part that Robolectric leaves out. It installs the stand-in Android Keystore, does what
 * androidx.startup's provider would do (start WorkManager), lets the launcher install apps (as
 * the user allows in Android's settings) and starts the stand-in Acme server.
 */
package stubs

import android.app.Application
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import org.robolectric.Shadows.shadowOf

class DeviceApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
        shadowOf(packageManager).setCanRequestPackageInstalls(true)
        AcmeServer.start()
    }
}
