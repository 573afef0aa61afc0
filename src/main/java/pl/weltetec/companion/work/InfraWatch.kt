/*
 * Keeps one in-memory State of infra alerts, exposed as a StateFlow and backed by shared
 * preferences. The preferences hold the access verdict, the encoded set of already-seen alerts and
 * the last check time. restore seeds the access flag after a process start, while schedule and
 * probe lead to refresh. refresh fetches alerts, compares them with the seen set, posts
 * notifications, then writes both prefs and state. loadInventory and dropInventory handle the
 * inventory apart from alerts but share the loading and error fields.
 */
package pl.weltetec.companion.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import pl.weltetec.companion.app
import pl.weltetec.companion.domain.InfraAlerts
import pl.weltetec.companion.domain.InfraInventory
import pl.weltetec.companion.domain.InfraNotify
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.integrations.InfraApi
import pl.weltetec.companion.secrets.SecretStore

/**
 * Homelab: stan alertów infra, cykliczne odpytywanie ([InfraWorker], co 15 min przy
 * dostępnej sieci) i powiadomienia. Token bez dostępu do alertów → tryb cichy
 * (access = false), bez powiadomień.
 */
object InfraWatch {

    /**
     * Unique work name; with the KEEP policy in schedule, repeated calls leave an already queued
     * request and its period untouched.
     */
    private const val WORK = "infra-alerts"
    private const val PREFS = "infra" // access + seen (InfraNotify.encode) + checkedAt
    private const val K_SEEN = "seen"
    /** access: yes/no — czy token ma dostęp do alertów; brak "yes" = pierwsze zobaczenie. */
    private const val K_ACCESS = "access"
    /**
     * Epoch milliseconds of the last successful or no-access answer; kept in prefs so the probe
     * throttle survives process restarts.
     */
    private const val K_CHECKED = "checkedAt"

    const val CH_CRITICAL = "infra_critical"
    const val CH_WARNING = "infra_warning"
    /**
     * Critical notifications always use id 4100 and warnings 4101.
     */
    private const val NOTIF_BASE = 4100

    /** Minimalny odstęp między kolejnymi [probe]. */
    private const val PROBE_EVERY_MS = 5L * Rules.MIN

    /**
     * Immutable snapshot, replaced as a whole on every change, so collectors of state receive each
     * update as a new value.
     */
    data class State(
        /** null = brak tokenu albo jeszcze nie odpytano; true = alerty dostępne; false = brak dostępu. */
        val access: Boolean? = null,
        val alerts: InfraAlerts? = null,
        /** Inwentarz — ładowany na życzenie. */
        val inventory: InfraInventory? = null,
        /** Trwa pobieranie alertów albo inwentarza. */
        val loading: Boolean = false,
        /** Komunikat ostatniego nieudanego pobrania. */
        val error: String? = null,
        val checkedAt: Long = 0,
    )

    /**
     * Written from IO-dispatched coroutines in refresh and loadInventory as well as from plain
     * calls such as restore and dropInventory.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Przywraca z prefs TYLKO informację o dostępie do infra; alerty nie są
     * przechowywane w prefs.
     */
    fun restore(ctx: Context) {
        /**
         * Once access is known in memory, prefs are not read again, so a newer refresh result is
         * never overwritten by the stored value.
         */
        if (_state.value.access != null) return
        _state.value = _state.value.copy(
            access = when (prefs(ctx).getString(K_ACCESS, null)) {
                "yes" -> true
                "no" -> false
                else -> null
            },
        )
    }

    fun schedule(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<InfraWorker>(15, TimeUnit.MINUTES).setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            ).build(),
        )
    }

    fun createChannels(ctx: Context) {
        // Without a NotificationManager both channels are skipped silently.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CH_CRITICAL, "Homelab: awarie (critical)", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Nowy alert critical z homelab.example albo powrót do critical. Raz na wejście w stan."
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_WARNING, "Homelab: uwagi (warning)", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Nowe ostrzeżenia, bez dźwięku. Informacje o wersjach są tylko na liście."
                setSound(null, null)
            },
        )
    }

    /** Odświeża alerty z powiadomieniami, najwyżej raz na [PROBE_EVERY_MS], o ile alerty są już w stanie. */
    suspend fun probe(ctx: Context) {
        // Returns early only when both conditions hold. A check 3 minutes (180,000 ms) ago with
        // alerts loaded skips the refresh. After a process restart alerts is null, so refresh runs
        // even if the last check was 1 minute ago.
        if (System.currentTimeMillis() - prefs(ctx).getLong(K_CHECKED, 0) < PROBE_EVERY_MS &&
            _state.value.alerts != null
        ) return
        refresh(ctx, notify = true)
    }

    /**
     * Pobiera alerty. Zwraca czy się udało; bez tokenu albo adresu zwraca false.
     */
    suspend fun refresh(ctx: Context, notify: Boolean): Boolean = withContext(Dispatchers.IO) {
        val app = ctx.app
        val token = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
        val base = app.settings.prefs.value.weltetecUrl
        // A missing token or blank URL returns false before loading is set, leaving state
        // unchanged.
        if (token.isNullOrBlank() || base.isBlank()) return@withContext false
        _state.update { it.copy(loading = true, error = null) }
        val p = prefs(ctx)
        val result = runCatching { InfraApi(base, token).alerts() }
        val now = System.currentTimeMillis()
        // Stored access other than "yes" (never checked, or last answered "no") counts as first
        // sight. Warnings are then dropped, but new critical alerts are still posted.
        result.onSuccess { alerts ->
            val firstSight = p.getString(K_ACCESS, null) != "yes"
            // seen zapisywane zawsze, także bez notify.
            val d = InfraNotify.decide(InfraNotify.decode(p.getString(K_SEEN, null)), alerts.alerts)
            if (notify) {
                // Pierwsze zobaczenie: bez powiadomień o ostrzeżeniach, tylko critical.
                post(ctx, if (firstSight) d.copy(warning = emptyList()) else d)
            }
            // The seen set d.next is saved even when notify is false, so a later notifying run
            // compares against what a manual refresh already showed.
            p.edit()
                .putString(K_ACCESS, "yes")
                .putString(K_SEEN, InfraNotify.encode(d.next))
                .putLong(K_CHECKED, now)
                .apply()
            _state.update { it.copy(access = true, alerts = alerts, loading = false, error = null, checkedAt = now) }
        }.onFailure { e ->
            if (InfraApi.isNoAccess(e)) {
                // Losing access also removes the seen set and resets the whole State, discarding
                // alerts, inventory and any error.
                p.edit().putString(K_ACCESS, "no").remove(K_SEEN).putLong(K_CHECKED, now).apply()
                _state.value = State(access = false, checkedAt = now)
            } else {
                // Other failures keep the previous alerts and access and leave the stored
                // checkedAt unchanged, so the next probe is not throttled by this attempt.
                _state.update { it.copy(loading = false, error = "Nie udało się pobrać alertów (${e::class.java.simpleName}).") }
            }
        }
        // True only when alerts were fetched; a no-access answer also returns false.
        result.isSuccess
    }

    /** Pobiera inwentarz na życzenie. */
    suspend fun loadInventory(ctx: Context): Unit = withContext(Dispatchers.IO) {
        val app = ctx.app
        // Only a null token stops the load here.
        val token = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN) ?: return@withContext
        _state.update { it.copy(loading = true, error = null) }
        runCatching { InfraApi(app.settings.prefs.value.weltetecUrl, token).inventory() }
            .onSuccess { inv -> _state.update { it.copy(inventory = inv, loading = false) } }
            .onFailure { e ->
                _state.update { it.copy(loading = false,
                    error = "Nie udało się pobrać inwentarza (${e::class.java.simpleName}).") }
            }
    }

    /**
     * Inventory stays null afterwards until loadInventory succeeds again.
     */
    fun dropInventory() { _state.update { it.copy(inventory = null) } }

    private fun post(ctx: Context, d: InfraNotify.Decision) {
        // An empty decision posts nothing and does not touch the channels.
        if (d.critical.isEmpty() && d.warning.isEmpty()) return
        // Channels are recreated before posting, so the notifications have their channels even if
        // createChannels was not called at startup.
        createChannels(ctx)
        if (d.critical.isNotEmpty()) {
            // A single critical alert uses its own title; three give "3 awarie", and the body
            // lists one line per alert.
            val title = if (d.critical.size == 1) "🔴 Homelab: ${d.critical[0].title}"
            else "🔴 Homelab: ${d.critical.size} awarie"
            Notifier.post(ctx, NOTIF_BASE, CH_CRITICAL, title, d.critical.joinToString("\n") { InfraNotify.line(it) })
        }
        if (d.warning.isNotEmpty()) {
            val title = if (d.warning.size == 1) "🟡 Homelab: ${d.warning[0].title}"
            else "🟡 Homelab: ${d.warning.size} ostrzeżenia"
            Notifier.post(ctx, NOTIF_BASE + 1, CH_WARNING, title, d.warning.joinToString("\n") { InfraNotify.line(it) })
        }
    }
}
