/*
 * Drives Api against the local HTTPS server in stubs, through Robolectric, covering sign-in with
 * and without a second-factor code, wording of errors, sign-out, stored tokens, catalog access
 * flags and downloads. Each test gets a new Storage on the test Application and an Api built on
 * it, so a token set here is read back by the next call. The helper failure runs one suspending
 * call and hands back the ApiException it threw, so a test can assert on its code or its message.
 */
package uk.brinodor.launcher

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val storage = Storage(app)
    private val api = Api(storage)

    /**
     * If the call succeeds, exceptionOrNull gives null and the cast throws, so a call that was
     * expected to fail makes the test fail.
     */
    private fun failure(call: suspend () -> Unit): Api.ApiException =
        runCatching { runBlocking { call() } }.exceptionOrNull() as Api.ApiException

    @Test fun signInWithCode() = runBlocking {
        // Grace's account has a code, so a sign-in without one is refused with code_required
        // rather than with a credentials error.
        assertEquals("code_required", failure { api.signIn("grace@example.com", "compiler", null) }.code)
        val wrong = failure { api.signIn("grace@example.com", "compiler", "111111") }
        assertEquals("That code didn't work. Use the newest code from your authenticator app.", wrong.message)
        // A refused sign-in must leave no token behind.
        assertNull(storage.token)
        assertEquals("Grace Hopper", api.signIn("grace@example.com", "compiler", "246810").name)
        assertEquals("grace@example.com", api.verify().email)
        api.signOut()
        // Sign-out drops the stored token, so verify now fails with signed_out before any request
        // is sent.
        assertEquals("signed_out", failure { api.verify() }.code)
    }

    @Test fun wrongPasswordAndStaleToken() {
        assertEquals("That email and password don't match.", failure { api.signIn("ada@example.com", "nope", null) }.message)
        // A token the server never issued gets 401 from verify.php, which Api words as a request
        // to sign in again.
        storage.token = "stale"
        assertEquals("Please sign in again.", failure { api.verify() }.message)
        // A proxy that nothing answers stands for a network that is down while the body is sent.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "1")
        // The finally block clears both properties, so later tests in the same JVM reach the
        // server again.
        try {
            assertEquals("offline", failure { api.signIn("ada@example.com", "analytical", null) }.code)
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test fun catalogLicenceAndDownloads() = runBlocking {
        api.signIn("ada@example.com", "analytical", null)
        val apps = api.catalog().associateBy { it.id }
        assertTrue(apps.getValue("notes").hasAccess)
        // 64 characters is a SHA-256 digest written in hex: 32 bytes at 2 digits each.
        assertEquals(64, apps.getValue("notes").android!!.sha256!!.length)
        assertTrue(!apps.getValue("chess").hasAccess && apps.getValue("beta").hidden)
        // The server's license.php refuses every request with 403 and no_access, so even an app
        // the account can use gives that code here.
        assertEquals("no_access", failure { api.license("notes") }.code)
        assertEquals("no_access", failure { api.download(apps.getValue("chess").android!!.downloadUrl, app.cacheDir) {} }.code)
        var progress = 0f
        val file = api.download(apps.getValue("notes").android!!.downloadUrl, app.cacheDir) { progress = it }
        // The last progress value reported is 1, which means the whole file arrived.
        assertEquals(1f, progress)
        assertTrue(file.name.startsWith("download-") && file.length() > 0)
        // Nothing listens on port 1.
        assertEquals("offline", failure { api.download("https://apps.acme.example:1/x.apk", app.cacheDir) {} }.code)
    }
}
