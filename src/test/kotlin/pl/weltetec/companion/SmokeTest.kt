package pl.weltetec.companion

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmokeTest {
    @Test fun runs() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("Companion", ctx.getString(R.string.app_name))
    }
}
