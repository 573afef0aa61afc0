package pl.weltetec.companion

import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl

/**
 * CompanionApp as the tests start it. Robolectric runs no ContentProvider (androidx.startup's
 * WorkManager initialiser) before the application, so WorkManager is set up here first; its
 * workers are never run, so a UI test runs no background sync.
 */
class TestApp : CompanionApp() {
    override fun onCreate() {
        // Each test gets a new app; the WorkManager of the one before is dropped first.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(this, Configuration.Builder().setExecutor { }.build())
        // The shared AndroidViewModelFactory keeps the first application it saw, so view models of
        // a later test in this JVM would get that test's app: start each test without one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
