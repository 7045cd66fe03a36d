/*
 * Schedules a WorkManager job that runs about every 24 hours on a connected network and posts at
 * most one update notification per run. The Worker reads Storage for the opt-in switch, token,
 * package map and the set of already announced "id@version" keys. It asks Api for releases and
 * Installer for installed versions, then rewrites that key set for the next run. Every
 * notification uses one ID, so a newer one replaces the old and clear() removes it; tapping it
 * opens MainActivity with EXTRA_SHOW_UPDATES set.
 */
package uk.brinodor.launcher

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Background update checking, so the user hears about new versions without ever opening the
 * launcher. Runs roughly daily and only ever notifies.
 */
object UpdateCheck {
    /**
     * Unique work name; enqueueUniquePeriodicWork keys the schedule on it, so repeated schedule()
     * calls never stack jobs.
     */
    private const val WORK = "daily-update-check"
    private const val CHANNEL = "updates"
    /**
     * One fixed ID means each post replaces the previous update notification and clear() always
     * targets it.
     */
    private const val NOTIFICATION_ID = 1

    /** Intent extra telling [MainActivity] to show the available updates. */
    const val EXTRA_SHOW_UPDATES = "show_updates"

    /** Schedule the daily check. Idempotent — KEEP leaves an existing schedule alone. */
    fun schedule(context: Context) {
        // The first run waits 6 hours, then runs every 24 hours, only while a network is
        // connected.
        val request = PeriodicWorkRequestBuilder<Worker>(24, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(6, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Dismiss any pending update notification. */
    fun clear(context: Context) = NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)

    /**
     * Below API 33 posting needs no runtime permission, so this returns true there; the Worker
     * checks it before any network work, and notify() checks again before posting.
     */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    private fun notify(context: Context, title: String, text: String) {
        // Creating a channel whose ID already exists does not duplicate it, so this runs on every
        // post.
        val channel = NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "When apps you installed from Unboxed Apps have new versions"
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP reuses an
        // existing MainActivity instead of stacking another.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_SHOW_UPDATES, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras are
        // refreshed on each post.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Brand.accent.toArgb())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        if (canNotify(context)) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
    }

    class Worker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val storage = Storage(applicationContext)
            // Opted-out users and a missing permission both end as success, so WorkManager does
            // not retry.
            if (!storage.updateNotifications) return Result.success()
            if (!canNotify(applicationContext)) return Result.success()

            val api = Api(storage)
            val installer = Installer(applicationContext)

            var fetchFailed = false
            // A thrown fetch sets fetchFailed; self is non-null only when isNewer says the remote
            // launcher version beats BuildConfig.VERSION_NAME.
            val self = runCatching { api.launcherRelease() }.onFailure { fetchFailed = true }.getOrNull()
                ?.takeIf { isNewer(it.version, BuildConfig.VERSION_NAME) }

            // A failed catalog fetch shouldn't cost the user their launcher update check.
            val apps = if (storage.token == null) emptyList() else try {
                // Keeps apps that have an Android release, are mapped in storage.packages to an
                // installed package, are accessible, and have a newer release; with no token the
                // catalog is not fetched and that is not a failure.
                api.catalog().filter { app ->
                    val rel = app.android ?: return@filter false
                    val installed = installer.installedVersion(storage.packages[app.id])
                        ?: return@filter false
                    app.hasAccess && isNewer(rel.version, installed)
                }
            } catch (_: Api.ApiException) {
                fetchFailed = true
                emptyList()
            }

            // Notify only versions we haven't already announced, so a single new release doesn't
            // ping every day until it's installed.
            val keys = apps.map { "${it.id}@${it.android!!.version}" }.toSet() +
                listOfNotNull(self?.let { "launcher@${it.version}" })
            val fresh = keys - storage.notifiedUpdates
            // Overwritten, not merged, even when nothing is fresh, so keys absent from this run
            // are dropped and would be announced again later; after a failed fetch they are kept.
            storage.notifiedUpdates = if (fetchFailed) keys + storage.notifiedUpdates else keys
            if (fresh.isEmpty()) return Result.success()

            // Names cover every pending update, not only fresh ones, so the text lists all of
            // them.
            val names = apps.map { it.name } + listOfNotNull(self?.let { "Unboxed Apps" })
            val title = if (names.size == 1) "Update ready" else "${names.size} updates ready"
            // Example: four names A, B, C, D give "A, B and 2 more have new versions".
            val text = when (names.size) {
                1 -> "${names[0]} has a new version. Tap to install."
                2 -> "${names[0]} and ${names[1]} have new versions. Tap to install."
                else -> "${names.take(2).joinToString(", ")} and ${names.size - 2} more have new versions. Tap to install."
            }
            notify(applicationContext, title, text)
            return Result.success()
        }
    }
}
