package uk.brinodor.launcher

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject
import java.util.UUID

/**
 * Where the app keeps what it knows between launches.
 *
 * The token lives in encrypted storage, so it never sits on disk in the
 * clear. The rest are plainly non-secret preferences.
 */
class Storage(context: Context) {
    /**
     * Keys use AES256_SIV, which is deterministic, so the same key always encrypts the same way
     * and lookups still work. Values use AES256_GCM.
     */
    private val secure = EncryptedSharedPreferences.create(
        context,
        "unboxed-secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private val prefs = context.getSharedPreferences("unboxed", Context.MODE_PRIVATE)

    /**
     * Setting null removes the entry rather than storing an empty value.
     */
    var token: String?
        get() = secure.getString("token", null)
        set(v) = secure.edit { if (v == null) remove("token") else putString("token", v) }

    /** A stable ID for this phone, minted on first use. */
    val deviceId: String
        get() = prefs.getString("deviceId", null) ?: ("android-" + UUID.randomUUID())
            .also { prefs.edit { putString("deviceId", it) } }

    /** A readable name for this device. */
    val deviceName: String
        get() = listOf(
            Build.MANUFACTURER.replaceFirstChar(Char::uppercase),
            Build.MODEL,
        ).distinct().joinToString(" ")

    /**
     * toSet copies the set, because the instance from getStringSet must not be modified.
     */
    var favourites: Set<String>
        get() = prefs.getStringSet("favourites", emptySet())!!.toSet()
        set(v) = prefs.edit { putStringSet("favourites", v) }

    /**
     * This and the next two settings are on until turned off.
     */
    var autoUpdate: Boolean
        get() = prefs.getBoolean("autoUpdate", true)
        set(v) = prefs.edit { putBoolean("autoUpdate", v) }

    var openAfterInstall: Boolean
        get() = prefs.getBoolean("openAfterInstall", true)
        set(v) = prefs.edit { putBoolean("openAfterInstall", v) }

    var updateNotifications: Boolean
        get() = prefs.getBoolean("updateNotifications", true)
        set(v) = prefs.edit { putBoolean("updateNotifications", v) }

    /** Updates already notified about. */
    var notifiedUpdates: Set<String>
        get() = prefs.getStringSet("notifiedUpdates", emptySet())!!.toSet()
        set(v) = prefs.edit { putStringSet("notifiedUpdates", v) }

    /** Whether the notification permission has been asked for. */
    var askedNotifications: Boolean
        get() = prefs.getBoolean("askedNotifications", false)
        set(v) = prefs.edit { putBoolean("askedNotifications", v) }

    /**
     * Stays false until something sets it.
     */
    var welcomeDone: Boolean
        get() = prefs.getBoolean("welcomeDone", false)
        set(v) = prefs.edit { putBoolean("welcomeDone", v) }

    /** Apps already known. */
    var knownApps: Set<String>
        get() = prefs.getStringSet("knownApps", emptySet())!!.toSet()
        set(v) = prefs.edit { putStringSet("knownApps", v) }

    /** App id → package name, so the provider knows which installs are ours. */
    var packages: Map<String, String>
        get() = map("packages")
        set(v) = putMap("packages", v)

    /** App id → signer digest, so the provider knows which signer is the right one. */
    var signers: Map<String, String>
        get() = map("signers")
        set(v) = putMap("signers", v)

    /**
     * Maps are stored as one JSON object string. A missing key reads back as an empty map.
     */
    private fun map(key: String): Map<String, String> {
        val json = JSONObject(prefs.getString(key, "{}")!!)
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    /**
     * This replaces the whole map. To add one entry, read, change and write back, e.g. packages =
     * packages + (id to pkg).
     */
    private fun putMap(key: String, v: Map<String, String>) =
        prefs.edit { putString(key, JSONObject(v).toString()) }
}
