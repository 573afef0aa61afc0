/*
 * Builds and posts the morning plan or evening summary as a background WorkManager job, then
 * schedules the next run of the same kind at the time set in settings. doWork first refreshes data
 * with a local tick and a network sync. In the morning it also queues yesterday's day summary. It
 * then gets the title and text from morning or evening, picks the action buttons and posts the
 * notification. The companion functions read the repository, the plan and code caches, and the
 * settings, and return a title-and-text pair.
 */
package pl.weltetec.companion.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import pl.weltetec.companion.app
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Chaos
import pl.weltetec.companion.domain.Deadlines
import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Questions
import pl.weltetec.companion.domain.ReminderPolicy
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.integrations.UsageSource

/**
 * Raport poranny (plan dnia) i wieczorny (podsumowanie dnia). Przed treścią
 * startuje lokalny tick i sync sieci, a rano dodatkowo domknięcie poprzedniego
 * dnia — żeby nie podsumowywać dnia z dziurawych danych.
 *
 * [morning]/[evening] budują tytuł i treść powiadomienia.
 */
class BriefingWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * A failure in the tick, sync or summary enqueue is swallowed by runCatching so the briefing
     * still posts. Errors in building the text are not caught.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // A missing "kind" means morning. Any other value takes the evening path for text,
        // notification id and rescheduling.
        val kind = inputData.getString("kind") ?: MORNING
        runCatching { SyncEngine.tickLocal(ctx) }
        runCatching { SyncEngine.syncNetwork(ctx) }
        // One day back from today's start, so in the morning this queues the summary for the start
        // of yesterday.
        runCatching {
            // rano domykamy wczorajszy dzień
            if (kind == MORNING) LifeEngine.enqueueDaySummary(ctx, Time.startOfDay(System.currentTimeMillis()) - Rules.DAY)
        }

        // Any kind that is not MORNING goes to evening.
        val (title, text) = if (kind == MORNING) morning(ctx) else evening(ctx)
        // The widget is read only in the morning. A failure yields null, so no quest buttons are
        // added.
        val widget = if (kind == MORNING) runCatching { NowWidget.content(ctx) }.getOrNull() else null
        // Quest buttons take priority. In the evening the widget is always null, so mood buttons
        // appear only when lifeCheckins is on.
        val actions = if (widget != null && widget.questUid != null)
            listOfNotNull(
                Notifier.Btn("▶ Zaczynam", ActionReceiver.START, widget.questUid),
                if (widget.canComplete) Notifier.Btn("✓ Zrobione", ActionReceiver.DONE, widget.questUid) else null
            )
        else if (kind == EVENING && (ctx.app.settings.prefs.value.lifeCheckins))
            // Each mood button passes its score string ("1", "3" or "5") as the action argument.
            listOf(Notifier.Btn("😫 słabo", ActionReceiver.MOOD, "1"), Notifier.Btn("😐 tak sobie", ActionReceiver.MOOD, "3"), Notifier.Btn("🙂 dobrze", ActionReceiver.MOOD, "5"))
        else emptyList()

        // The morning report and every other kind each use their own fixed notification id.
        Notifier.post(ctx, if (kind == MORNING) 1001 else 1002, Notifier.CH_BRIEF, title, text, actions)

        // Prefs are read again here, so the next run uses the hour and minute current at the end
        // of this run.
        val p = ctx.app.settings.prefs.value
        if (kind == MORNING) Scheduler.scheduleDaily(ctx, MORNING, p.morningHour, p.morningMinute)
        else Scheduler.scheduleDaily(ctx, EVENING, p.eveningHour, p.eveningMinute)
        return Result.success()
    }

    companion object {
        const val MORNING = "morning"
        const val EVENING = "evening"

        /**
         * Lines go in fixed order: top quest, today's timed fixed items, last sleep, reminders,
         * deadlines, pending codes, chaos advice. The title carries the chaos score.
         */
        suspend fun morning(ctx: Context): Pair<String, String> {
            val app = ctx.app
            val now = System.currentTimeMillis()

            val allRel = app.repo.relevant()
            val locals = allRel.filter { !it.isServer }
            val plan = DecisionEngine.plan(locals, DecisionEngine.Context(now, app.settings.prefs.value.energy, app.repo.swapsToday()))
            // Only non-server items feed the plan and chaos. The last argument counts distinct
            // notes starting with "Projekt:", so two items sharing one such note count once.
            val chaos = Chaos.read(Chaos.Input(now, locals, 0, locals.filter { it.note?.startsWith("Projekt:") == true }.map { it.note }.distinct().size))

            val lines = mutableListOf<String>()

            // Serwer ma pierwszeństwo, gdy cache świeży (<45 min) i online.
            // Offline/stary → lokalny plan.
            val serverPlan = PlanCache.state.value.takeIf { it.online && now - it.fetchedAt <= PlanCache.FRESH_MS }?.plan
            val topQuest = serverPlan?.now?.firstOrNull()?.quest ?: plan.now.firstOrNull()?.quest
            topQuest?.let { q ->
                val tag = if (serverPlan != null) "" else " (offline)"
                lines += "⚔️ ${q.title}${q.estimateMin?.let { " — ~$it min" } ?: ""}$tag"
            }
            // Only non-all-day items due on today's calendar day are kept. The !! assumes every
            // fixedSoon item has dueAt.
            plan.fixedSoon.filter { !it.allDay && Time.startOfDay(it.dueAt!!) == Time.startOfDay(now) }.forEach {
                lines += "🔒 ${Time.hm(it.dueAt!!)} ${it.title} — nieprzesuwalne"
            }

            app.db.life().let { dao ->
                val last = dao.sleepSince(LifeEngine.day(Time.startOfDay(now))).firstOrNull()
                if (last != null) lines += "😴 Sen ${Time.span(last.end - last.start)} (${Time.hm(last.start)}–${Time.hm(last.end)})" +
                    (if (last.wakeups > 0) ", pobudki: ${last.wakeups}" else "")
            }

            lines += ReminderPolicy.briefingLines(locals, now)

            // Deadlines bezpośrednio pod planem.
            val deadlines = Deadlines.view(app.repo.relevant(), now)
            lines += ReminderPolicy.deadlineLines(deadlines, now)

            // Kody do wpisania — tylko gdy jakieś czekają.
            val codes = CodesCache.pending(CodesCache.state.value, now)
            if (codes.isNotEmpty())
                // Shows the count and the first ten characters of the first code's expiresAt, when
                // that field is set.
                lines += "🎟 Kody do wpisania: ${codes.size}${codes.first().expiresAt?.let { " (najbliżej wygasa ${it.take(10)})" } ?: ""}"

            // Chaos w tytule: wynik serwera, gdy jest; inaczej lokalny.
            // Rada zawsze z lokalnego odczytu, wayDown wprost od serwera.
            val score = serverPlan?.chaos?.score ?: chaos.value
            lines += "🧭 ${Chaos.advice(chaos.value)}"
            serverPlan?.chaos?.biggest?.wayDown?.let { lines += "↓ $it" }

            return "🌅 Raport — chaos ${score}%" to lines.joinToString("\n")
        }

        suspend fun evening(ctx: Context): Pair<String, String> {
            val app = ctx.app
            val now = System.currentTimeMillis()
            val start = Time.startOfDay(now)
            // Undone decisions are dropped before counting, so an undone DONE adds nothing.
            val decisions = app.repo.decisionsSince(start).filter { !it.undone }
            val done = decisions.count { it.action == Action.DONE }
            val swaps = decisions.count { it.action == Action.SWAP }
            val defers = decisions.count { it.action == Action.DEFER }
            val drops = decisions.count { it.action == Action.DROP }
            val lines = mutableListOf("Ukończone: $done · Zamienione: $swaps · Odłożone: $defers · Porzucone: $drops")

            // Top kategorie z dziennego rollupu UsageStats; agregat od razu
            // trafia do kolejki sync.
            val today = LocalDate.now(Time.zone).toString()
            // first() takes one snapshot of the flow instead of collecting it.
            val usage = app.repo.observeUsage(today).first()
            if (usage.isNotEmpty()) {
                // Takes the first three rows in the order the flow returns them. Categories
                // without a label show their raw name.
                val top = usage.take(3).joinToString(" · ") { u ->
                    (UsageSource.labels[u.category] ?: u.category) + " " + Time.span(u.minutes * Rules.MIN)
                }
                lines += top
                SyncEngine.enqueueUsageAggregate(ctx, today, usage)
            }

            // Deadlines na jutro.
            val deadlines = Deadlines.view(app.repo.relevant(), now)
            val tomorrow = deadlines.buckets[Deadlines.Bucket.TOMORROW].orEmpty()
            if (tomorrow.isNotEmpty())
                // With five items this shows three titles and then " (+2)".
                lines += "☀️ Jutro: ${tomorrow.take(3).joinToString(" · ") { it.title }}${if (tomorrow.size > 3) " (+${tomorrow.size - 3})" else ""}"

            // Tylko pierwsze oczekujące pytanie.
            val questions = Questions.pending(app.repo.relevant(), now, app.repo.answeredKeys(), app.repo.answeredSince(start))
            if (questions.isNotEmpty()) lines += "❓ ${questions.first().text} (odpowiedz w aplikacji)"

            return "🌙 Koniec dnia" to lines.joinToString("\n")
        }
    }
}
