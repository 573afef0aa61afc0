/*
 * Builds the app's long-lived objects once, when the process starts, and keeps them in fields that
 * other code reaches through the Context.app extension. onCreate runs the steps in order: the
 * database, then settings, then the repository, then secrets. After that it loads three caches,
 * creates notification channels and calls Scheduler.ensure. The repository gets two lambdas
 * instead of fixed values, so it reads the current URL and starts month work only when it calls
 * them.
 */
package pl.weltetec.companion

import android.app.Application
import pl.weltetec.companion.data.AppDatabase
import pl.weltetec.companion.data.Repository
import pl.weltetec.companion.data.Settings
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.work.CodesCache
import pl.weltetec.companion.work.Notifier
import pl.weltetec.companion.work.PlanCache
import pl.weltetec.companion.work.Scheduler
import pl.weltetec.companion.work.ServerCache
import pl.weltetec.companion.work.SyncEngine

// Ręczne DI — zero frameworka. Singletony żyją tyle co proces.
open class CompanionApp : Application() {
    /**
     * These are lateinit, so reading any of them before onCreate has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: AppDatabase
    lateinit var repo: Repository
    lateinit var secrets: SecretStore
    lateinit var settings: Settings

    override fun onCreate() {
        super.onCreate()
        db = AppDatabase.build(this)
        settings = Settings(this)
        // The first lambda reads settings.prefs.value on every call, so a changed URL is seen
        // without rebuilding the repository. The second lambda passes the month on to
        // SyncEngine.workMonth, using this application as the Context.
        repo = Repository(db, { settings.prefs.value.vikunjaUrl }, { month ->
            SyncEngine.workMonth(this, month)
        })
        secrets = SecretStore(this)
        PlanCache.load(this)
        CodesCache.load(this)
        ServerCache.load(this)
        Notifier.createChannels(this)
        Scheduler.ensure(this)
    }
}
