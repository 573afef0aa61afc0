package pl.weltetec.companion.work

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pl.weltetec.companion.data.CheckinEntity
import pl.weltetec.companion.data.Repository
import pl.weltetec.companion.app

/**
 * Akcje z powiadomień:
 *  • START/DONE — akcje na questach;
 *  • MOOD — zapisuje check-in;
 *  • CALL_NOTE / CALL_TASK — odpowiedź z notyfikacji rozmowy przez RemoteInput.
 *    Tekst z CALL_TASK trafia też jako nowe zadanie.
 */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val uid = intent.getStringExtra(EXTRA_UID) ?: return
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        val notifId = intent.getIntExtra(EXTRA_NOTIF, -1)
        // goAsync keeps the broadcast alive past onReceive while the coroutine works. finish()
        // sits in finally so the broadcast is always released, even when an action throws.
        val pending = goAsync()
        scope.launch {
            try {
                val app = context.app
                val repo = app.repo
                // Tekst z odpowiedzi inline (RemoteInput) — wspólny dla notatki i zadania.
                val reply = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_TEXT)?.toString()?.trim()
                val failure = when (action) {
                    // Each branch yields an error text, or null on success.
                    START -> repo.start(uid)
                    DONE -> repo.done(uid, source = "z powiadomienia")
                    MOOD -> {
                        // For MOOD the uid carries the mood value, so it must be numeric or toInt
                        // throws.
                        app.db.life().insertCheckin(CheckinEntity(System.currentTimeMillis(), uid.toInt()))
                        null
                    }
                    CALL_NOTE, CALL_TASK -> {
                        if (!reply.isNullOrEmpty()) {
                            val dao = app.db.life()
                            val call = dao.call(uid.toLong())
                            // Odpowiedź dopisywana do notatki rozmowy.
                            dao.setCallNote(uid.toLong(), listOfNotNull(call?.note, reply).joinToString("\n"))
                            if (action == CALL_TASK) {
                                // Falls back to the number when the call has no name. No stored
                                // call means no suffix.
                                val who = call?.let { " (po rozmowie: ${it.name ?: it.number})" } ?: ""
                                repo.quickAdd(reply + who, Repository.AddTarget.NONE)
                            }
                        }
                        null
                    }
                    else -> "nieznana akcja"
                }
                // -1 means no notification to dismiss.
                if (notifId >= 0) NotificationManagerCompat.from(context).cancel(notifId)
                if (failure != null) {
                    Notifier.post(context, NOTIF_ERROR, Notifier.CH_BRIEF, "Nie wyszło", failure)
                } else {
                    // Sync only runs after a successful action.
                    Scheduler.syncNow(context)
                }
                runCatching { NowWidget.refresh(context) }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val NOTIF_ERROR = 1009
        private const val EXTRA_UID = "uid"
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_NOTIF = "notif"
        const val START = "start"
        const val DONE = "done"
        const val MOOD = "mood"
        const val CALL_NOTE = "callnote"
        const val CALL_TASK = "calltask"
        const val KEY_TEXT = "text"

        /**
         * Shared by all broadcasts. SupervisorJob keeps one failed action from cancelling others,
         * and IO suits the database calls.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun pending(
            ctx: Context, requestCode: Int, action: String, questUid: String, notifId: Int,
            mutable: Boolean = false,
        ): PendingIntent {
            // Unikalna action na uid — PendingIntent z tym samym requestCode NIE odróżnia
            // Intentów po extras, więc gola action by je mieszała.
            val intent = Intent(ctx, ActionReceiver::class.java)
                .setAction("pl.weltetec.companion.QUEST_$action:$questUid")
                .putExtra(EXTRA_UID, questUid)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_NOTIF, notifId)
            // Mutable callers get FLAG_MUTABLE on S and later (no flag before S, where intents are
            // mutable by default) so the system can attach RemoteInput reply text. Every other
            // case is immutable.
            val mut = if (!mutable) PendingIntent.FLAG_IMMUTABLE
                else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
                else 0
            return PendingIntent.getBroadcast(
                ctx, requestCode, intent, mut or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }
}
