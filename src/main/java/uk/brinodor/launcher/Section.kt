package uk.brinodor.launcher

/**
 * Names the sections the app can show, each with a fixed key; a category's key is "cat:" followed
 * by its name.
 */
sealed class Section(val key: String) {
    object Discover : Section("discover")
    object Updates : Section("updates")
    object Insider : Section("insider")
    object MyApps : Section("mine")
    object Favourites : Section("favourites")
    object AllApps : Section("all")
    data class Category(val name: String) : Section("cat:$name")
}
