package uk.brinodor.launcher

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun welcomeThenSignIn() {
        rule.onNodeWithText("Get started").performClick()
        rule.onNodeWithText("Email").performTextInput("ada@example.com")
        rule.onNodeWithText("Password").performTextInput("analytical")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Acme Notes")).fetchSemanticsNodes().isNotEmpty() }
    }
}
