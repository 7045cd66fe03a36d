/*
 * Exposes platformName as a single stateless (String) -> String function object.
 */
package uk.brinodor.launcher

internal object PlatformNameFunction : (String) -> String {
    override fun invoke(platform: String): String = platformName(platform)
}
