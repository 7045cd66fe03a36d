/*
 * Checks two things. The first is that CatalogApp.from reads every part of a catalog entry into
 * its fields, and that a bare entry still parses. The second is that isNewer compares dotted
 * versions part by part.
 */
package uk.brinodor.launcher

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    @Test fun catalogEntry() {
        // The first entry of the source catalog.json, read directly, without the server.
        val entry = JSONObject(File(System.getProperty("stubs.dir"), "catalog.json").readText()).getJSONArray("apps").getJSONObject(0)
        // The server adds download_url and sha256 to its answers, so the test sets them itself
        // before parsing.
        entry.getJSONObject("versions").getJSONObject("android").put("download_url", "https://x/n.apk").put("sha256", "ab")
        val app = CatalogApp.from(entry)
        assertEquals("notes", app.id)
        assertEquals(Build("2.0.0", "https://x/n.apk", "ab"), app.android)
        // The entry has no "access" object, so there is no access source.
        assertNull(app.accessSource)
        assertEquals(listOf("Works offline", "No ads"), app.highlights)
        assertEquals("Checklists", app.features.single().title)
        assertNull(app.features.single().image)
        assertEquals("8.0 or newer", app.requirements["Android"])
        assertEquals(Question("Is there a web version?", "Not yet."), app.faq.single())
        assertEquals(Release("1.0", "2026-01-15T10:00:00Z", null), app.history.last())
        assertEquals(AppVideo("tour", "A quick tour", "https://apps.acme.example/images/shot1.png", "https://apps.acme.example/images/shot1.png"), app.videos.single())
        assertEquals("Android · Windows · macOS", app.platforms.joinToString(" · ", transform = PlatformNameFunction))
        // A bare entry throws nothing and gives empty lists.
        val bare = CatalogApp.from(JSONObject("""{"id":"x","access":{"source":"purchase"}}"""))
        // An entry with only an id and an access source parses without error, gets access, and
        // leaves lists empty and the tagline null.
        assertTrue(bare.hasAccess && bare.builds.isEmpty() && bare.screenshots.isEmpty() && bare.tagline == null)
    }

    @Test fun versions() {
        assertTrue(isNewer("1.0.10", "1.0.9"))
        assertTrue(isNewer("1.1", "1.0.3"))
        // "2" becomes [2] and is compared with [1, 9, 9]; 2 - 1 = 1 at the first part, so the
        // result is true.
        assertTrue(isNewer("2", "1.9.9"))
        assertFalse(isNewer("1.0.3", "1.0.3"))
        // "1.1" is padded to [1, 1, 0], which equals [1, 1, 0], so neither is newer.
        assertFalse(isNewer("1.1", "1.1.0"))
        // The parts are compared as numbers: 2 - 10 = -8 at the third part, so the result is
        // false.
        assertFalse(isNewer("1.0.2", "1.0.10"))
    }
}
