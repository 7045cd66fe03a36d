package uk.brinodor.launcher

/** Install states an app can be shown in. */
enum class InstallState { NeedsAccess, NotOnAndroid, Install, Installing, Open, Update }
