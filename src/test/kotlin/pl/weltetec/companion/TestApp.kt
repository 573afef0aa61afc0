package pl.weltetec.companion

import androidx.work.Configuration
import androidx.work.WorkManager

/**
 * CompanionApp as the tests start it. Robolectric runs no ContentProvider (androidx.startup's
 * WorkManager initialiser) before the application, so WorkManager is set up here first; its
 * workers are never run, so a UI test runs no background sync.
 */
class TestApp : CompanionApp() {
    override fun onCreate() {
        WorkManager.initialize(this, Configuration.Builder().setExecutor { }.build())
        super.onCreate()
    }
}
