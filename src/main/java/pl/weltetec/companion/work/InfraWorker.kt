/*
 * Periodic WorkManager job enqueued by InfraWatch.schedule: refreshes the infra alerts with
 * notifications.
 */
package pl.weltetec.companion.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** WorkManager: co 15 min odświeża alerty homelabu i powiadamia o nowych. */
class InfraWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // A failed fetch is kept in InfraWatch.state; the next period tries again.
        InfraWatch.refresh(applicationContext, notify = true)
        return Result.success()
    }
}
