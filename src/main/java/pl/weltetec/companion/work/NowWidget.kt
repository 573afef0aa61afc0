/*
 * Shows the current "what now" quest, the nearest timed fixed event and an overdue count on a
 * home-screen widget. onUpdate hands the work to a shared IO coroutine scope, and refresh asks
 * content for a WidgetContent, fills one RemoteViews and pushes it to every placed instance.
 * content reads PlanCache's StateFlow and the repository, and needs no widget state of its own.
 */
package pl.weltetec.companion.work

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pl.weltetec.companion.MainActivity
import pl.weltetec.companion.R
import pl.weltetec.companion.domain.Deadlines
import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.WidgetContent
import pl.weltetec.companion.app

/** Home-screen "Now" widget. Updates run on an IO scope while the broadcast is kept alive via goAsync(). */
class NowWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the broadcast alive past onUpdate's return, and finish sits in finally so
        // it is released even when refresh throws.
        val pending = goAsync()
        scope.launch { try { refresh(context) } finally { pending.finish() } }
    }

    companion object {
        /**
         * SupervisorJob keeps one failed refresh from cancelling the scope for later updates.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Rebuilds and pushes the views of every placed widget instance. */
        suspend fun refresh(ctx: Context) {
            val manager = AppWidgetManager.getInstance(ctx) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(ctx, NowWidget::class.java))
            // With no placed instances, content is never computed.
            if (ids.isEmpty()) return
            val content = content(ctx)
            val views = RemoteViews(ctx.packageName, R.layout.widget_now)
            views.setTextViewText(R.id.widget_title, content.title)
            views.setTextViewText(R.id.widget_line2, content.line2)
            views.setTextViewText(R.id.widget_badge, content.badge ?: "")
            // A null badge becomes empty text and GONE, so no empty pill is left in the layout.
            views.setViewVisibility(R.id.widget_badge, if (content.badge == null) View.GONE else View.VISIBLE)

            val openApp = PendingIntent.getActivity(
                ctx, 2001, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, openApp)
            // The done button needs both a uid to act on and canComplete; otherwise it is hidden,
            // so a stale click handler cannot show.
            if (content.questUid != null && content.canComplete) {
                views.setViewVisibility(R.id.widget_done, View.VISIBLE)
                views.setOnClickPendingIntent(
                    R.id.widget_done,
                    ActionReceiver.pending(ctx, 2002, ActionReceiver.DONE, content.questUid, -1),
                )
            } else {
                views.setViewVisibility(R.id.widget_done, View.GONE)
            }
            // One RemoteViews serves all instance ids, so every placed widget shows the same
            // content.
            manager.updateAppWidget(ids, views)
        }

        /** "What now": the first open or active entry of the server plan's
         *  `now` list if that plan is fresh (PlanCache.FRESH_MS), else the local
         *  DecisionEngine's top pick, plus the nearest upcoming fixed event. */
        suspend fun content(ctx: Context): WidgetContent {
            val app = ctx.app
            val nowMs = System.currentTimeMillis()
            val all = app.repo.relevant()
            val local = all.filter { !it.isServer }

            val cached = PlanCache.state.value
            // The plan is used only if it is online and at most FRESH_MS old: fetched at 10:00 and
            // read at 10:40 gives 2,400,000 ≤ 2,700,000, so it is kept; at 10:50 it is dropped.
            val plan = cached.plan.takeIf { cached.plan != null && cached.online && nowMs - cached.fetchedAt <= PlanCache.FRESH_MS }
            val byUid = all.associateBy { it.uid }

            // The server pick wins when present; if there is no usable plan, or none of its
            // entries is OPEN or ACTIVE, DecisionEngine ranks only non-server quests.
            val nowQuest = run {
                if (plan == null || plan.now == null) return@run null
                // Each server entry is swapped for the repository's copy with the same uid, so a
                // quest finished locally since the fetch shows its current state and is skipped.
                val ranked = plan.now.map { byUid[it.quest.uid] ?: it.quest }
                ranked.firstOrNull { it.state == QuestState.OPEN || it.state == QuestState.ACTIVE }
            } ?: DecisionEngine.plan(local, DecisionEngine.Context(nowMs, app.settings.prefs.value.energy, app.repo.swapsToday())).now.firstOrNull()?.quest

            // Null dueAt maps to 0 and fails the future check, so the !! below cannot throw.
            val nextFixed = all.filter { it.type == QuestType.FIXED && !it.allDay && (it.dueAt ?: 0L) > nowMs && Deadlines.open(it) }
                .minByOrNull { it.dueAt!! }
            val overdueCount = Deadlines.view(all, nowMs).overdue.size

            return WidgetContent.of(nowQuest, nextFixed, overdueCount, plan != null, nowMs)
        }
    }
}
