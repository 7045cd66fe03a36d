/*
 * Stand-in for the device's package installer. Robolectric's PackageInstaller drops what is written
 * to a session and answers a commit with no status; this shadow keeps the APK, installs it into the
 * package manager as Android would (with its signatures and launcher activity) and sends the
 * session's status receiver EXTRA_STATUS and EXTRA_PACKAGE_NAME. Registered in robolectric.properties.
 */
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.incremental.IncrementalManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FilterOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class DeviceInstallSession : ShadowPackageInstaller.ShadowSession() {
    private val apk = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        val shadowStream = super.openWrite(name, offsetBytes, lengthBytes)
        return object : FilterOutputStream(apk) {
            override fun write(b: ByteArray, off: Int, len: Int) = apk.write(b, off, len)
            override fun close() = shadowStream.close()
        }
    }

    @Suppress("DEPRECATION")
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        val file = File.createTempFile("session", ".apk", app.cacheDir).apply { writeBytes(apk.toByteArray()) }
        val info = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES or PackageManager.GET_ACTIVITIES)
        file.delete()
        val installed = info?.let { runCatching { pm.getPackageInfo(it.packageName, PackageManager.GET_SIGNATURES) }.getOrNull() }
        val status = when {
            info == null -> PackageInstaller.STATUS_FAILURE_INVALID
            !installed?.signatures.isNullOrEmpty() && !installed!!.signatures.contentEquals(info.signatures) ->
                PackageInstaller.STATUS_FAILURE_CONFLICT
            else -> {
                val activity = info.activities?.firstOrNull()
                info.activities = null
                shadowOf(pm).installPackage(info)
                activity?.let {
                    val launcher = ComponentName(info.packageName, it.name)
                    shadowOf(pm).addActivityIfNotPresent(launcher)
                    shadowOf(pm).addIntentFilterForActivity(launcher,
                        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                }
                PackageInstaller.STATUS_SUCCESS
            }
        }
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
            .apply { isAccessible = true }.getInt(this)
        statusReceiver.sendIntent(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info?.packageName), null, null)
    }
}

/**
 * Lets Robolectric verify an APK's signatures on a JVM: android.util.apk picks a memory-mapped
 * source that needs an Android-only constructor unless the file counts as "incremental".
 */
@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class ApkVerifyShadow {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor?): Boolean = true

        @JvmStatic @Implementation
        fun unsafeGetFileSignature(path: String?): ByteArray? = null
    }
}
