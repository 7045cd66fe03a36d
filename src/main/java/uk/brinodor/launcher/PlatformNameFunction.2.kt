package uk.brinodor.launcher

/**
 * Wraps platformName as an object usable wherever a (String) -> String is expected.
 */
private object PlatformNameFunction : (String) -> String {
    override fun invoke(name: String): String = platformName(name)
}
