/*
 * Wraps the launcher's HTTP API. Every request goes through open, which builds the connection and
 * adds the stored bearer token only for HTTPS URLs on the listed hosts. json runs a call on the IO
 * dispatcher, turns non-2xx replies into ApiException with an error code and a readable message,
 * and maps I/O failures to "offline". signIn saves the returned token to storage, so later calls
 * carry it. download reuses open to stream a file and report progress.
 */
package uk.brinodor.launcher

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * HTTPS client for the launcher's API. The bearer token is sent only to our
 * own hosts, and only over HTTPS.
 */
class Api(private val storage: Storage) {

    companion object {
        const val BASE = "https://api.acme.example/"
        const val STORE_URL = "https://apps.acme.example"
        const val ACCOUNT_URL = "https://account.acme.example"
        /**
         * Hosts must match exactly; any other host gets no Authorization header, even over HTTPS.
         */
        private val OUR_HOSTS = setOf(
            "api.acme.example", "apps.acme.example", "account.acme.example")
    }

    /**
     * code is a short key such as "offline" or "signed_out" for callers to branch on; message is
     * text ready to show the user.
     */
    class ApiException(val code: String, override val message: String) : Exception(message)

    private fun open(path: String, method: String = "GET", body: JSONObject? = null): HttpURLConnection {
        val url = URL(if (path.startsWith("http")) path else BASE + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "Acme-Android/${BuildConfig.VERSION_NAME}")
            setRequestProperty("Accept", "application/json")
            // The token is read on every request, so one saved by signIn applies to all later
            // calls.
            storage.token?.let { t ->
                if (url.protocol == "https" && url.host in OUR_HOSTS) {
                    setRequestProperty("Authorization", "Bearer $t")
                }
            }
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // Writing the body sends the request, so this must finish before json reads
            // responseCode.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return conn
    }

    private suspend fun json(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Opened inside the try, since writing a body already connects and can fail offline.
            var conn: HttpURLConnection? = null
            try {
                conn = open(path, method, body)
                val code = conn.responseCode
                // errorStream can be null, and an empty body then falls back to "".
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                // A 401 also answers bad credentials or codes, so it only means
                // the session is gone when the server names no sign-in problem.
                if (code !in 200..299) {
                    // A body that isn't JSON, or has no "error" field, yields "server". For
                    // example, a 500 with an HTML page maps to "Something went wrong (500). Please
                    // try again."
                    var err = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty().ifEmpty { "server" }
                    if (code == 401 && err !in setOf(
                            "code_required", "invalid_code", "invalid_credentials")) {
                        err = "signed_out"
                    }
                    val human = when (err) {
                        "signed_out" -> "Please sign in again."
                        "code_required" -> "Enter the 6-digit code from your authenticator app."
                        "invalid_code" -> "That code didn't work. Use the newest code from your authenticator app."
                        "invalid_credentials" -> "That email and password don't match."
                        "no_access" -> "Your account doesn't include this app."
                        "locked", "too_many" -> "Too many attempts. Try again in a few minutes."
                        else -> "Something went wrong ($code). Please try again."
                    }
                    // ApiException is not an IOException, so the catch below lets it through
                    // unchanged.
                    throw ApiException(err, human)
                }
                JSONObject(text)
            } catch (e: java.io.IOException) {
                // Timeouts are IOExceptions too, so a slow server also reports "offline".
                throw ApiException("offline", "Can't reach Acme Apps right now. Check your connection.")
            } finally {
                conn?.disconnect()
            }
        }

    // ── calls ────────────────────────────────────────────────────────────────
    suspend fun signIn(email: String, password: String, code: String?): User {
        val body = JSONObject()
            .put("email", email).put("password", password)
            .put("device_label", storage.deviceName)
        // Without a code, an account that needs one gets "code_required", and the caller can retry
        // with the code.
        if (code != null) body.put("code", code)
        val r = json("login.php", "POST", body)
        // The token is saved before the user object is parsed.
        storage.token = r.getString("token")
        return User.from(r.getJSONObject("user"))
    }

    suspend fun verify(): User = User.from(json("verify.php").getJSONObject("user"))

    suspend fun catalog(): List<CatalogApp> {
        val arr = json("catalog.php").getJSONArray("apps")
        return (0 until arr.length()).map { CatalogApp.from(arr.getJSONObject(it)) }
    }

    suspend fun launcherRelease(): LauncherRelease =
        LauncherRelease.from(json("launcher.php?platform=android"))

    /** Requests a license for the app on this device; returns the license string. */
    suspend fun license(appId: String): String {
        val body = JSONObject()
            .put("app", appId)
            .put("device_id", storage.deviceId)
            .put("platform", "android")
            .put("device_name", storage.deviceName)
        return json("license.php", "POST", body).getString("license")
    }

    suspend fun signOut() {
        // All errors, including offline, are discarded, so this never throws. Storage is not
        // changed here.
        runCatching { json("logout.php", "POST", JSONObject()) }
    }

    /**
     * Streams the APK to a file in [dir], reporting fractional progress when
     * the size is known.
     */
    suspend fun download(url: String, dir: java.io.File, progress: (Float) -> Unit): java.io.File =
        withContext(Dispatchers.IO) {
            val conn = open(url)
            try {
                val code = conn.responseCode
                if (code !in 200..299) {
                    // 403 maps to "no_access"; every other non-2xx status maps to "server".
                    throw ApiException(
                        if (code == 403) "no_access" else "server",
                        "The download didn't start. Please try again.")
                }
                // This is -1 when the server sends no length, which turns progress reporting off.
                val total = conn.contentLengthLong
                // The millisecond timestamp gives each download its own file name in dir.
                val out = java.io.File(dir, "download-${System.currentTimeMillis()}.apk")
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var done = 0L
                        // read returns -1 at end of stream, and only the bytes actually read are
                        // written. For example, with total 200000, the first full 65536-byte read
                        // reports about 0.33.
                        while (input.read(buf).also { read = it } >= 0) {
                            output.write(buf, 0, read)
                            done += read
                            if (total > 0) progress(done.toFloat() / total)
                        }
                    }
                }
                out
            } catch (e: java.io.IOException) {
                throw ApiException("offline", "The download stopped. Check your connection and try again.")
            } finally {
                conn.disconnect()
            }
        }
}
