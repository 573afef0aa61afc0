/*
 * Creates the app's three notification channels and posts notifications into them: a follow-up
 * after a phone call with two text-reply actions, and a general notification with up to three
 * buttons. Both posting paths give up quietly when notification permission is missing on Android
 * 13+. Action request codes are id*4 plus an offset, so each notification id owns four codes and
 * its PendingIntents do not overwrite another notification's.
 */
package pl.weltetec.companion.work

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import pl.weltetec.companion.MainActivity
import pl.weltetec.companion.R
import pl.weltetec.companion.domain.life.Calls

/** Kanały powiadomień i wysyłanie powiadomień. */
object Notifier {
    /**
     * Channel ids; a channel must be created by createChannels before notifications posted to it
     * are shown on Android 8+.
     */
    const val CH_REMIND = "remind"
    const val CH_LIFE = "life"
    const val CH_BRIEF = "brief"

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CH_REMIND, "Nieprzesuwalne i terminy za chwilę", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Jedno przypomnienie ~60 min przed wydarzeniem FIXED i ~2 h przed terminem z godziną." })
        nm.createNotificationChannel(
            NotificationChannel(CH_LIFE, "Życie: rozmowy i propozycje", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Pytanie „co ustaliliście?” po dłuższej rozmowie. Raz na rozmowę, nie w nocy." })
        nm.createNotificationChannel(
            NotificationChannel(CH_BRIEF, "Raport poranny i wieczorny", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Raz rano, raz wieczorem. Bez spamu." })
    }

    /**
     * "Co ustaliliście?" po rozmowie: dwie akcje z polem tekstowym (notatka albo zadanie).
     */
    fun postCallFollowUp(ctx: Context, c: Calls.Call) {
        // On API 33+ without POST_NOTIFICATIONS the call returns silently and nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        // Calls share the range 3000–3999; e.g. call id 12345 gives 3000 + 345 = 3345, so its
        // actions get request codes 13380 and 13381.
        val id = 3000 + (c.id % 1000).toInt()
        val n = NotificationCompat.Builder(ctx, CH_LIFE)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFF00FF66.toInt())
            .setContentTitle("Rozmowa: ${c.who} (${c.durationSec / 60} min)")
            .setContentText("Coś ustaliliście? Jedno zdanie wystarczy.")
            .addAction(followUpAction(ctx, c, id, "📝 Notatka", ActionReceiver.CALL_NOTE, id * 4))
            .addAction(followUpAction(ctx, c, id, "＋ Zadanie", ActionReceiver.CALL_TASK, id * 4 + 1))
            .setAutoCancel(true).build()
        // Any failure while notifying is swallowed, so the caller never sees an exception.
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }

    /**
     * Builds a reply action whose typed text is read under ActionReceiver.KEY_TEXT; the call id
     * travels as a string, and the notification id lets the action refer to this notification.
     */
    private fun followUpAction(ctx: Context, c: Calls.Call, id: Int, label: String, action: String, rc: Int): NotificationCompat.Action =
        NotificationCompat.Action.Builder(0, label,
            ActionReceiver.pending(ctx, rc, action, c.id.toString(), id, true))
            .addRemoteInput(RemoteInput.Builder(ActionReceiver.KEY_TEXT)
                .setLabel("np. „jutro wyślę papiery 10m”").build())
            .build()

    fun post(ctx: Context, id: Int, channel: String, title: String, text: String,
             buttons: List<Btn> = emptyList()) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        // All notifications share request code 0 for the tap intent, which opens MainActivity.
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFF00FF66.toInt())
            .setContentTitle(title).setContentText(text.lineSequence().firstOrNull() ?: text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open).setAutoCancel(true)
        // Extra buttons beyond three are dropped; i runs 0–2, staying inside this id's block of
        // four request codes.
        buttons.take(3).forEachIndexed { i, btn ->
            b.addAction(0, btn.label, ActionReceiver.pending(ctx, id * 4 + i, btn.action, btn.questUid, id))
        }
        runCatching { NotificationManagerCompat.from(ctx).notify(id, b.build()) }
    }

    data class Btn(val label: String, val action: String, val questUid: String)
}
