package uk.brinodor.launcher

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.dp

// ─── Chrome ───────────────────────────────────────────────────────────────────
// Shared layout dimensions: top bar, sidebar, rows, buttons, search field,
// page padding and the wide-screen breakpoint.

object Chrome {
    val topBarHeight = 52.dp
    val sidebarWidth = 220.dp
    /**
     * Rows, buttons and the search field share one 30 dp height.
     */
    val rowHeight = 30.dp
    val buttonSize = 30.dp
    val searchHeight = 30.dp
    /**
     * With padding on both sides, a page at the 840 dp breakpoint loses 56 dp of content width.
     */
    val pagePadding = 28.dp
    /** Width breakpoint for the wide-screen layout. */
    val wideScreen = 840.dp

    /** Shared 220 ms tween with fast-out-slow-in easing. */
    fun <T> slide(): TweenSpec<T> = tween<T>(220, easing = FastOutSlowInEasing)
}
