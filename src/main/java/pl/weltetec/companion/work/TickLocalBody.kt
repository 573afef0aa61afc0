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

/**
 * Ciało lokalnego ticka: kalendarz, czas ekranu, silnik życia, przypomnienia
 * i odświeżenie widżetu. Zwracany wynik dotyczy tylko odświeżenia widżetu —
 * błędy wcześniejszych kroków lecą dalej jako wyjątki.
 */
internal suspend fun tickLocalBody(ctx: Context): Result<Unit> {
    val a = ctx.app
    val p = a.settings.prefs.value
    // One timestamp is shared by every step, so the calendar, screen time and reminder checks all
    // judge the same instant.
    val now = System.currentTimeMillis()

    // 1) Kalendarz — tylko przy włączonej opcji i nadanym uprawnieniu
    if (p.calendarEnabled && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR)
        == PackageManager.PERMISSION_GRANTED
    ) {
        SyncEngine.runSource("Kalendarz") { calendarSource(ctx, now, a) }
    }

    // 2) Czas ekranu
    if (p.usageEnabled) {
        val src = UsageSource(ctx)
        if (src.hasPermission()) SyncEngine.runSource("Czas ekranu") { usageSource(src, now, a) }
        else SyncEngine.report("Czas ekranu", false, "brak uprawnienia „Dostęp do danych o użyciu”")
    }

    // 3) Silnik życia
    LifeEngine.tick(ctx) { _, _ -> lifeBlock() }

    // 4) Przypomnienia; do limitu liczą się tylko wpisy wskazane przez ReminderPolicy.countsToCap
    val repo = a.repo
    val quests = repo.relevant().filter { !it.isServer }
    val since = Time.startOfDay(now)
    val sent = repo.notifiedSince(since)
    // Counted once before the loop and not updated as reminders are posted, so due() sees only
    // what was sent before this run.
    val artCount = sent.count { ReminderPolicy.countsToCap(it) }
    for (r in ReminderPolicy.due(quests, now, sent, artCount)) {
        // A reminder with no quest, or whose quest is server-side and so filtered out above, gets
        // no buttons.
        val q = r.questUid?.let { uid -> quests.firstOrNull { it.uid == uid } }
        val buttons = when {
            q == null -> emptyList()
            // Przy terminie za 2h: przycisk startu i, jeśli wolno, ukończenia.
            r.policy == "deadline_2h" -> listOfNotNull(
                Notifier.Btn("▶ Zaczynam", "start", q.uid),
                Notifier.Btn("✓ Zrobione", "done", q.uid).takeIf { Rules.canComplete(q) },
            )
            else -> emptyList()
        }

        val title = r.title
        val text = r.text + "\n(powód: ${r.policy})"

        // The notification id comes from the key's hash, so the same key always gives the same id.
        Notifier.post(ctx, r.key.hashCode(), "remind", title, text, buttons)
        // Marked only after posting, so if posting throws, the key stays unmarked and can come due
        // again.
        repo.markNotified(r.key)
    }

    // 5) Odświeżenie widżetu; jego błąd trafia do wyniku
    return runCatching { NowWidget.refresh(ctx) }
}
