package uk.brinodor.launcher

import org.json.JSONArray
import org.json.JSONObject

/** The string at [key], or null when the key is missing or JSON null. */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/** The array's strings; a missing array gives an empty list. */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** The array's objects, skipping entries that are not objects; a missing array gives an empty list. */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
