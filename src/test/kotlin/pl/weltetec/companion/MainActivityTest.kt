package pl.weltetec.companion

import android.content.Intent
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnTerazAndSwitchesTabs() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Teraz").assertIsSelected()
            for (tab in listOf("Terminy", "Życie", "Portale")) {
                compose.onNodeWithText(tab).performClick()
                compose.onNodeWithText(tab).assertIsSelected()
                compose.onNodeWithText("Teraz").assertIsNotSelected()
            }
        }
    }

    @Test fun sharedTextLandsInQuickAdd() {
        val share = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "oddać książki jutro")
        ActivityScenario.launch<MainActivity>(share).use {
            compose.onNodeWithText("Teraz").assertIsSelected()
            compose.onNode(hasSetTextAction() and hasText("oddać książki jutro")).assertExists()
        }
    }
}
