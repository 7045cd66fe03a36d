package uk.brinodor.launcher

import org.json.JSONObject

/** One platform's build of an app in the catalog; sha256 is null when the catalog gives none. */
data class Build(val version: String, val downloadUrl: String, val sha256: String?) {
    companion object {
        fun from(o: JSONObject) = Build(
            o.optString("version"), o.optString("download_url"), o.optStringOrNull("sha256"),
        )
    }
}
