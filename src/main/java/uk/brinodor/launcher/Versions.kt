package uk.brinodor.launcher

/**
 * Whether dotted version [a] is newer than [b], comparing part by part as numbers, so "1.0.10" is
 * newer than "1.0.9". Missing or non-numeric parts count as 0, so "1.1" equals "1.1.0".
 */
fun isNewer(a: String, b: String): Boolean {
    val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}

/** The name a user reads for a platform key such as "android" or "windows". */
fun platformName(name: String): String = when (name.lowercase()) {
    "android" -> "Android"
    "ios" -> "iOS"
    "ipados" -> "iPadOS"
    "macos", "mac" -> "macOS"
    "windows" -> "Windows"
    "linux" -> "Linux"
    "web" -> "Web"
    else -> name.replaceFirstChar(Char::uppercase)
}
