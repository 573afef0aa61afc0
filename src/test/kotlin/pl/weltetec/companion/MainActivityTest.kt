package pl.weltetec.companion

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTerazAndSwitchesTabs() {
        compose.onNodeWithText("Teraz").assertIsSelected()
        for (tab in listOf("Terminy", "Życie", "Portale")) {
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(tab).assertIsSelected()
            compose.onNodeWithText("Teraz").assertIsNotSelected()
        }
    }
}
