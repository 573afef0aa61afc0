/*
 * Writes a token through one SecretStore and reads it through fresh instances on the same context,
 * so the value must live in storage, not in the object.
 */
package pl.weltetec.companion.secrets

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretStoreTest {
    /**
     * Putting a blank " " removes the key, so get then returns null. A key never set reports has
     * as false.
     */
    @Test fun keepsAcrossInstancesAndBlankClears() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        SecretStore(ctx).put(SecretStore.Key.VIKUNJA_TOKEN, "tok")
        assertEquals("tok", SecretStore(ctx).get(SecretStore.Key.VIKUNJA_TOKEN))
        assertFalse(SecretStore(ctx).has(SecretStore.Key.TODOIST_TOKEN))
        SecretStore(ctx).put(SecretStore.Key.VIKUNJA_TOKEN, " ")
        assertNull(SecretStore(ctx).get(SecretStore.Key.VIKUNJA_TOKEN))
    }
}
