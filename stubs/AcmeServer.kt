/*
 * Stand-in for the Acme API server, which can't be had here: an HTTPS server on this machine that
 * answers login.php, verify.php, logout.php, catalog.php, launcher.php, license.php, the APK
 * downloads and the images from its data files (accounts.json, catalog.json), read on each request.
 * The JVM setting jdk.net.hosts.file=stubs/hosts points the Acme host names at it, and the
 * certificate that stubs/make.sh makes is trusted through javax.net.ssl.trustStore.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object AcmeServer {
    /** The folder that make.sh fills: the data files, the APKs and the server's key. */
    val dir = File(System.getProperty("stubs.out", "target/stubs"))
    private val tokens = ConcurrentHashMap<String, JSONObject>()

    /** Starts the server once per JVM: Robolectric makes a new Application for every test. */
    fun start() {
        if (System.getProperty("stubs.server") != null) return
        System.setProperty("stubs.server", "started")
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, PASS) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASS) }.keyManagers, null, null)
        }
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            createContext("/") { ex -> ex.use { answer(it) } }
            start()
        }
    }

    private val PASS = "stubpass".toCharArray()

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        when {
            path == "login.php" -> login(ex, JSONObject(ex.requestBody.readBytes().decodeToString()))
            path == "logout.php" -> {
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens.remove(it) }
                send(ex, 200, JSONObject())
            }
            path.startsWith("images/") -> file(ex, File(System.getProperty("stubs.dir", "stubs"), path))
            user == null -> send(ex, 401, JSONObject().put("error", "unauthorized"))
            path == "verify.php" -> send(ex, 200, JSONObject().put("user", user))
            path == "catalog.php" -> send(ex, 200, JSONObject().put("apps", apps()))
            path == "launcher.php" -> {
                val release = data("catalog.json").getJSONObject("launcher")
                send(ex, 200, release.put("url", url(release.getString("file"))).put("sha256", sha256(release.getString("file"))))
            }
            // The licence server always refuses.
            path == "license.php" -> send(ex, 403, JSONObject().put("error", "no_access"))
            path.startsWith("download/") -> {
                val name = path.removePrefix("download/")
                val app = apps().objects().firstOrNull { a ->
                    a.optJSONObject("versions")?.let { v -> v.keys().asSequence().any { v.getJSONObject(it).optString("file") == name } } == true
                }
                if (app != null && !app.has("access")) send(ex, 403, JSONObject().put("error", "no_access"))
                else file(ex, File(dir, "apk/$name"))
            }
            else -> send(ex, 404, JSONObject().put("error", "not_found"))
        }
    }

    private fun login(ex: HttpExchange, body: JSONObject) {
        val account = data("accounts.json").getJSONArray("accounts").objects()
            .firstOrNull { it.getString("email") == body.optString("email") && it.getString("password") == body.optString("password") }
        val error = when {
            account == null -> "invalid_credentials"
            account.has("code") && !body.has("code") -> "code_required"
            account.has("code") && body.getString("code") != account.getString("code") -> "invalid_code"
            else -> null
        }
        if (error != null) return send(ex, 401, JSONObject().put("error", error))
        val user = JSONObject(account!!, arrayOf("id", "name", "email", "is_admin", "avatar_url"))
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        send(ex, 200, JSONObject().put("token", token).put("user", user))
    }

    /** The catalog as the store answers an unpaid account: only free apps come with access. */
    private fun apps(): JSONArray = data("catalog.json").getJSONArray("apps").apply {
        objects().forEach { app ->
            if (app.optBoolean("free")) app.put("access", JSONObject().put("source", "free"))
            app.optJSONObject("versions")?.let { v ->
                v.keys().forEach { v.getJSONObject(it).apply { put("download_url", url(getString("file"))).put("sha256", sha256(getString("file"))) } }
            }
        }
    }

    private fun url(file: String) = "https://apps.acme.example/download/$file"
    private fun sha256(file: String) =
        MessageDigest.getInstance("SHA-256").digest(File(dir, "apk/$file").readBytes()).joinToString("") { "%02x".format(it) }
    private fun data(name: String) = JSONObject(File(dir, name).readText())
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun file(ex: HttpExchange, f: File) {
        if (!f.isFile) return send(ex, 404, JSONObject().put("error", "not_found"))
        ex.sendResponseHeaders(200, f.length())
        f.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
