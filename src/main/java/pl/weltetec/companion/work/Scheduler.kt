/*
 * Keeps the app's WorkManager jobs registered: a periodic sync that needs a network connection, a
 * periodic tick, the InfraWatch schedule, and two daily briefings timed from the stored
 * preferences. `ensure` uses KEEP for every job, so calling it again leaves pending work and its
 * timing as it is. Calling `scheduleBriefings` directly defaults to REPLACE, so changed briefing
 * times take effect at once. Each briefing is a one-time request whose delay reaches the next
 * occurrence of its wall-clock time in `Time.zone`.
 */
package pl.weltetec.companion.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import pl.weltetec.companion.app
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.domain.Time

/** Registers the background schedule; existing periodic work is kept. */
object Scheduler {
    fun ensure(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        wm.enqueueUniquePeriodicWork(
            "sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
        wm.enqueueUniquePeriodicWork(
            "tick", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<TickWorker>(15, TimeUnit.MINUTES).build(),
        )
        InfraWatch.schedule(ctx)
        // KEEP: a start by WorkManager for a due briefing must not push it to tomorrow.
        scheduleBriefings(ctx, ExistingWorkPolicy.KEEP)
    }

    /**
     * Uses a unique name separate from the periodic "sync", and REPLACE, so repeated calls cancel
     * a still-pending manual run and enqueue a fresh one.
     */
    fun syncNow(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "sync-now", ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<SyncWorker>().build(),
        )
    }

    fun scheduleBriefings(ctx: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        // Reads the current preferences snapshot, so the briefing times are taken at call time.
        val p: Prefs = ctx.app.settings.prefs.value
        scheduleDaily(ctx, BriefingWorker.MORNING, p.morningHour, p.morningMinute, policy)
        scheduleDaily(ctx, BriefingWorker.EVENING, p.eveningHour, p.eveningMinute, policy)
    }

    fun scheduleDaily(ctx: Context, kind: String, hour: Int, minute: Int,
                      policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        val now = ZonedDateTime.now(Time.zone)
        // Keeps today's date and zone and sets the clock time, with seconds and nanos at zero.
        var at = now.with(LocalTime.of(hour, minute))
        // A time equal to or before now moves to tomorrow. For example, at 08:30 a 07:00 briefing
        // becomes tomorrow 07:00, a delay of 22.5 hours.
        if (!at.isAfter(now)) at = at.plusDays(1)
        // The unique name includes the kind, so the morning and evening jobs never replace each
        // other. The kind also travels as input data for the worker.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "brief-$kind", policy,
            OneTimeWorkRequestBuilder<BriefingWorker>()
                .setInitialDelay(Duration.between(now, at).toMillis(), TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("kind" to kind))
                .build(),
        )
    }
}
