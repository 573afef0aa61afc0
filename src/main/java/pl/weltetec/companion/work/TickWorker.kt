/*
 * Lets WorkManager run the local sync tick as a coroutine background job.
 */
package pl.weltetec.companion.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Uruchamia lokalny tick (SyncEngine.tickLocal); jego wynik jest pomijany.
 */
class TickWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        SyncEngine.tickLocal(applicationContext)
        // Returned once tickLocal completes normally, so WorkManager does not schedule a retry.
        return Result.success()
    }
}
