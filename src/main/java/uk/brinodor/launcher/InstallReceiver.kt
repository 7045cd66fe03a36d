package uk.brinodor.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Catches the result of a [android.content.pm.PackageInstaller] session.
 * Two cases, both folded into one receiver because both arrive on the
 * same PendingIntent:
 *
 *   1. STATUS_PENDING_USER_ACTION — Android needs the user to confirm.
 *      The Intent carries an activity extra to launch.
 *   2. STATUS_SUCCESS / any failure — terminal result, posted via [InstallEvents].
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Falls back to -1 when no session extra was set, and the result then carries -1.
        val sessionId = intent.getIntExtra("session", -1)
        // A missing status counts as a failure and takes the failure branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 added the typed lookup; older versions only have the untyped, deprecated
                // one.
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT) as? Intent
                }
                // Without a confirmation Intent, nothing is launched or emitted for this
                // broadcast.
                confirm?.let {
                    // Starting an activity from a receiver's non-Activity context needs a new
                    // task.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(it)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                InstallEvents.results.tryEmit(InstallEvents.Result(sessionId, true, null))
            }
            else -> {
                val friendly = when (status) {
                    // Translate common failure codes into plain messages.
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "This app doesn't work on this device."
                    PackageInstaller.STATUS_FAILURE_STORAGE ->
                        "There isn't enough space on this device."
                    PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        "A different version of this app is already installed. Uninstall it first, then try again."
                    PackageInstaller.STATUS_FAILURE_ABORTED ->
                        "Installing was cancelled."
                    else -> intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?: "Android didn't install it."
                }
                // tryEmit is used because onReceive cannot suspend.
                InstallEvents.results.tryEmit(InstallEvents.Result(sessionId, false, friendly))
            }
        }
    }
}
