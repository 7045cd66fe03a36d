package uk.brinodor.launcher

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Installs, opens and removes apps through Android's package installer. The result of an install
 * session comes back through [InstallReceiver] and [InstallEvents]; every failure is thrown as an
 * [Api.ApiException] with the code "install_failed".
 */
class Installer(private val context: Context) {
    /** The installed package and the digest of the certificate it is signed with. */
    data class Result(val packageName: String, val signer: String)

    private val pm: PackageManager get() = context.packageManager

    @Suppress("DEPRECATION")
    private val signingFlags = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES

    /** The installed versionName, or null when [pkg] is null or not installed. */
    fun installedVersion(pkg: String?): String? =
        pkg?.let { runCatching { pm.getPackageInfo(it, 0).versionName }.getOrNull() }

    /** The digest of the installed package's signing certificate, or null when not installed. */
    fun installedSigner(pkg: String): String? =
        runCatching { signerOf(pm.getPackageInfo(pkg, signingFlags)) }.getOrNull()

    fun canInstall(): Boolean = pm.canRequestPackageInstalls()

    fun openInstallPermission() = start(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
    )

    /** Starts the app's launcher activity; false when it has none or it can't be started. */
    fun open(pkg: String): Boolean {
        val intent = pm.getLaunchIntentForPackage(pkg) ?: return false
        return start(intent)
    }

    /** Asks Android to uninstall [pkg]; the user confirms it there. */
    fun uninstall(pkg: String) {
        start(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")))
    }

    private fun start(intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    /**
     * Checks [file] against [sha256] when one is given, writes it into a package installer session
     * and waits for Android's answer.
     */
    suspend fun install(file: File, sha256: String?): Result {
        val info = withContext(Dispatchers.IO) {
            if (sha256 != null && !sha256.equals(sha256Of(file), ignoreCase = true)) {
                throw failure("The download was damaged. Please try again.")
            }
            pm.getPackageArchiveInfo(file.path, signingFlags)
                ?: throw failure("This file isn't an app Android can install.")
        }
        val signer = signerOf(info) ?: throw failure("This app isn't signed.")
        val installer = pm.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        withContext(Dispatchers.IO) {
            installer.openSession(id).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                val status = Intent(context, InstallReceiver::class.java).putExtra("session", id)
                val pending = PendingIntent.getBroadcast(
                    context, id, status, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                session.commit(pending.intentSender)
            }
        }
        // InstallEvents replays recent results, so one that arrived before this point is seen.
        val result = InstallEvents.results.first { it.session == id }
        if (!result.ok) throw failure(result.message ?: "Android didn't install it.")
        return Result(info.packageName, signer)
    }

    private fun failure(message: String) = Api.ApiException("install_failed", message)

    @Suppress("DEPRECATION")
    private fun signerOf(info: PackageInfo): String? =
        (info.signingInfo?.apkContentsSigners ?: info.signatures)?.firstOrNull()
            ?.let { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }

    /** Read in pieces, so a large download needn't fit in memory. */
    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) digest.update(buf, 0, input.read(buf).takeIf { it >= 0 } ?: break)
        }
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
