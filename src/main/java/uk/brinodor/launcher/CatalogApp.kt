/*
 * Builds an immutable catalog entry from one JSON object. Top-level fields are read directly,
 * while highlights, features, requirements, privacy and FAQ come from a nested details object.
 * Nested arrays and objects become Build, AppVideo, Feature, Question and Release values, and two
 * computed properties report whether access is present and which build is the Android one.
 */
package uk.brinodor.launcher

import org.json.JSONObject

data class CatalogApp(
    val id: String,
    val name: String,
    val tagline: String?,
    val description: String?,
    val category: String?,
    val icon: String?,
    val platforms: List<String>,
    val free: Boolean,
    val hidden: Boolean,
    val developer: String?,
    val builds: Map<String, Build>,
    val accessSource: String?,
    val videos: List<AppVideo>,
    val screenshots: List<String>,
    val highlights: List<String>,
    val features: List<Feature>,
    val requirements: Map<String, String>,
    val privacy: List<String>,
    val faq: List<Question>,
    val history: List<Release>,
) {
    /**
     * True whenever from() found a source string under the access object.
     */
    val hasAccess: Boolean get() = accessSource != null
    /**
     * Looked up by the key name under versions; null when the catalog has no android entry.
     */
    val android: Build? get() = builds["android"]

    companion object {
        fun from(o: JSONObject): CatalogApp {
            // An absent details object becomes an empty one, so the detail lookups below return
            // their missing-value defaults without null checks.
            val d = o.optJSONObject("details") ?: JSONObject()
            // When versions is present, every key must map to an object, because getJSONObject
            // throws JSONException otherwise.
            val versions = o.optJSONObject("versions")
            // A missing id or name becomes an empty string through optString; the icon prefers
            // icon_png_url and falls back to icon_url.
            return CatalogApp(
                id = o.optString("id"),
                name = o.optString("name"),
                tagline = o.optStringOrNull("tagline"),
                description = o.optStringOrNull("description"),
                category = o.optStringOrNull("category"),
                icon = o.optStringOrNull("icon_png_url") ?: o.optStringOrNull("icon_url"),
                platforms = o.optJSONArray("platforms").strings(),
                free = o.optBoolean("free"),
                hidden = o.optBoolean("hidden"),
                developer = o.optStringOrNull("developer"),
                builds = versions?.let { v ->
                    v.keys().asSequence().associateWith { Build.from(v.getJSONObject(it)) }
                } ?: emptyMap(),
                accessSource = o.optJSONObject("access")?.optStringOrNull("source"),
                videos = o.optJSONArray("videos").objects().map {
                    // A missing id, title or url falls back to an empty string; only thumb can be
                    // null.
                    AppVideo(it.optString("id"), it.optString("title"), it.optStringOrNull("thumb"), it.optString("url"))
                },
                screenshots = o.optJSONArray("screenshots").strings(),
                highlights = d.optJSONArray("highlights").strings(),
                features = d.optJSONArray("features").objects().map {
                    Feature(it.optString("title"), it.optString("text"), it.optStringOrNull("image"))
                },
                requirements = d.optJSONObject("requirements")?.let { r ->
                    r.keys().asSequence().associateWith { r.optString(it) }
                } ?: emptyMap(),
                privacy = d.optJSONArray("privacy").strings(),
                faq = d.optJSONArray("faq").objects().map {
                    Question(it.optString("q"), it.optString("a"))
                },
                history = o.optJSONArray("history").objects().map {
                    Release(it.optString("version"), it.optStringOrNull("published_at"), it.optStringOrNull("release_notes"))
                },
            )
        }
    }
}
