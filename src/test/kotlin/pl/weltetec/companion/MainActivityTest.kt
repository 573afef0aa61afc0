package pl.weltetec.companion

import android.content.Intent
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.weltetec.companion.ui.MainViewModel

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

    @Test fun sharedTextGoesToQuickAddOnTeraz() {
        val share = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "oddać książki jutro")
        ActivityScenario.launch<MainActivity>(share).use { sc ->
            compose.onNodeWithText("Teraz").assertIsSelected()
            sc.onActivity { assertEquals("oddać książki jutro", ViewModelProvider(it)[MainViewModel::class.java].sharedText.value) }
        }
    }
}
