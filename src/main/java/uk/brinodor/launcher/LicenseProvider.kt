/*
 * Answers a "license" call from another app on the device with that app id's license, fetched
 * through Api. It reads the recorded package and pinned signer from Storage. It then checks that
 * the calling uid owns that package and that its installed signer matches the pinned one. The
 * reply is a Bundle holding either the license and device id or an "error" code.
 */
package uk.brinodor.launcher

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import kotlinx.coroutines.runBlocking

/**
 * Hands out the license for an app id. The caller only gets an answer when it
 * is the package the launcher recorded for that app id AND is still signed by
 * the signer the launcher pinned for it.
 */
class LicenseProvider : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method name, or a null or blank app id, gets the unknown_request error bundle.
        if (method != "license" || arg.isNullOrBlank()) return error("unknown_request")

        val ctx = context ?: return error("unavailable")
        val storage = Storage(ctx)

        val packageName = storage.packages[arg]
        val pinned = storage.signers[arg]
        // A uid can be shared by several packages, so the recorded package only has to be among
        // them. A null lookup becomes an empty array and fails the check.
        val callers = ctx.packageManager.getPackagesForUid(Binder.getCallingUid()) ?: emptyArray()
        val installer = Installer(ctx)
        // Both stored entries must exist; for example, an app id with a recorded package but no
        // pinned signer is refused.
        val allowed = packageName != null && pinned != null &&
            packageName in callers &&
            installer.installedSigner(packageName) == pinned

        if (!allowed) return error("not_allowed")
        // The access check comes first, so a caller that isn't allowed gets not_allowed even when
        // no one is signed in.
        if (storage.token == null) return error("signed_out")

        return try {
            // runBlocking holds the calling thread until the suspend call finishes. An
            // ApiException's code is passed back as the error.
            val license = runBlocking { Api(storage).license(arg) }
            Bundle().apply {
                putString("license", license)
                putString("device_id", storage.deviceId)
            }
        } catch (e: Api.ApiException) {
            error(e.code)
        }
    }

    private fun error(code: String) = Bundle().apply { putString("error", code) }

    /**
     * Only call is served here; the table methods return null or zero.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? = null

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
