/*
 * Periodic WorkManager job that runs the local tick, then network sync, then the daily update
 * check.
 */
package pl.weltetec.companion.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * WorkManager: periodyczny tick — źródła lokalne, synchronizacja sieciowa i dzienne sprawdzenie aktualizacji.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        SyncEngine.tickLocal(applicationContext)
        SyncEngine.syncNetwork(applicationContext)
        // A failed update check is swallowed and the worker always reports success, so WorkManager
        // does not retry it.
        runCatching { Updater.dailyCheck(applicationContext) }
        return Result.success()
    }
}
