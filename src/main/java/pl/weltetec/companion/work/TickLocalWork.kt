/*
 * Runs one local tick: calendar and screen-time sources, recurring-task rollover, LifeEngine, then
 * today's reminder notifications, ending with a widget refresh. One timestamp taken at the start
 * is shared by every step. Each source runs through SyncEngine.runSource under its own name, and
 * the returned result reflects only the widget refresh.
 */
package pl.weltetec.companion.work

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import pl.weltetec.companion.app
import pl.weltetec.companion.domain.ReminderPolicy
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.integrations.UsageSource

/** Tick lokalny: kalendarz + czas ekranu + LifeEngine + harmonogram powiadomień.
 *  Każde źródło idzie przez SyncEngine.runSource pod własną nazwą. */
internal suspend fun tickLocalWork(ctx: Context): Result<Unit> {
    val app = ctx.app
    val p = app.settings.prefs.value
    val now = System.currentTimeMillis()

    // If the permission is missing, the calendar is skipped without a report, unlike screen time
    // below.
    if (p.calendarEnabled && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
        SyncEngine.runSource("Kalendarz") { calendarTick(ctx, now, app) }
    if (p.usageEnabled) {
        val src = UsageSource(ctx)
        if (src.hasPermission()) SyncEngine.runSource("Czas ekranu") { usageTick(src, now, app) }
        else SyncEngine.report("Czas ekranu", false, "brak uprawnienia „Dostęp do danych o użyciu”")
    }

    // zadania cykliczne; błąd nie przerywa ticku
    runCatching { app.repo.rollRecurring() }
    // LifeEngine uruchamia swoje źródła przez SyncEngine.runSource
    LifeEngine.tick(ctx) { name, block -> SyncEngine.runSource(name, block) }

    // harmonogram powiadomień
    val quests = app.repo.relevant().filter { !it.isServer }
    // Notifications sent since local midnight are loaded, and those that count toward the cap are
    // tallied and passed to ReminderPolicy.due together with the full list.
    val since = Time.startOfDay(now)
    val sent = app.repo.notifiedSince(since)
    val capped = sent.count { ReminderPolicy.countsToCap(it) }
    val due = ReminderPolicy.due(quests, now, sent, capped)
    for (r in due) {
        val q = r.questUid?.let { uid -> quests.firstOrNull { it.uid == uid } }
        // Buttons appear only for deadline_2h reminders whose quest is still in the list;
        // listOfNotNull drops the Done button when Rules.canComplete refuses it.
        val acts = if (q != null && r.policy == "deadline_2h") listOfNotNull(
            Notifier.Btn("▶ Zaczynam", ActionReceiver.START, q.uid),
            Notifier.Btn("✓ Zrobione", ActionReceiver.DONE, q.uid).takeIf { Rules.canComplete(q) }
        ) else emptyList()
        Notifier.post(ctx, r.key.hashCode(), Notifier.CH_REMIND, r.title, r.text + "\n(powód: ${r.policy})", acts)
        // The key is recorded after posting, so later ticks see it through notifiedSince.
        app.repo.markNotified(r.key)
    }

    return runCatching { NowWidget.refresh(ctx) }
}
