/*
 * User record built from a JSON object by from().
 */
package uk.brinodor.launcher

import org.json.JSONObject

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val isAdmin: Boolean,
    val avatarUrl: String?,
) {
    companion object {
        /**
         * Missing keys give opt defaults, such as id 0 and isAdmin false, rather than throwing.
         */
        fun from(o: JSONObject) = User(
            id = o.optInt("id"),
            name = o.optString("name"),
            email = o.optString("email"),
            isAdmin = o.optBoolean("is_admin"),
            avatarUrl = o.optStringOrNull("avatar_url"),
        )
    }
}
