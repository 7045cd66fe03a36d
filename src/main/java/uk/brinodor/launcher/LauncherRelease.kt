/*
 * Holds a launcher release's version, download url, optional sha256 and notes, read from a JSON
 * object.
 */
package uk.brinodor.launcher

import org.json.JSONObject

data class LauncherRelease(val version: String, val url: String, val sha256: String?, val notes: String?) {
    companion object {
        fun from(o: JSONObject) = LauncherRelease(
            o.optString("version"), o.optString("url"),
            o.optStringOrNull("sha256"), o.optStringOrNull("notes"),
        )
    }
}
