/*
 * The "Portale / Wrota" tab: addresses and tokens of the servers, the skin, energy and report hours,
 * the Life sensors (each asking for its permission, usage access or folder when switched on, each with
 * a forget button), the Gemini bridge, app updates and the sync statuses, then the home VPN and the
 * homelab panels. Every setting goes through MainViewModel.updatePrefs, tokens through setSecret.
 */
package pl.weltetec.companion.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings as AndroidSettings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.domain.Energy
import pl.weltetec.companion.domain.Skin
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.integrations.UsageSource
import pl.weltetec.companion.secrets.SecretStore.Key

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(s: UiState, vm: MainViewModel) {
    val p = s.prefs
    val ctx = LocalContext.current
    val upd by vm.update.collectAsState()
    val ping = vm.geminiUi.collectAsState().value.pingStatus
    // Zmiana czujnika czeka tu na zgodę systemu; zapisana dopiero po jej udzieleniu.
    var pending by remember { mutableStateOf<((Prefs) -> Prefs)?>(null) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) pending?.let { vm.updatePrefs(it) }
        pending = null
    }
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            vm.updatePrefs { it.copy(recordingsUri = uri.toString()) }
        }
    }
    // Any one of perms is enough (location: coarse or fine).
    fun sensor(on: Boolean, perms: List<String>, f: (Prefs) -> Prefs) = when {
        !on || perms.any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } -> vm.updatePrefs(f)
        else -> { pending = f; ask.launch(perms.toTypedArray()) }
    }
    // Dostępu do użycia nie da się poprosić okienkiem: przy włączaniu otwieramy ustawienia systemu.
    fun usage(on: Boolean, f: (Prefs) -> Prefs) {
        vm.updatePrefs(f)
        if (on && !UsageSource(ctx).hasPermission()) ctx.startActivity(Intent(AndroidSettings.ACTION_USAGE_ACCESS_SETTINGS))
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        SectionTitle("Skórka · energia · raporty")
        Choice(Skin.entries, p.skin, { when (it) { Skin.FANTASY -> "Fantasy"; Skin.KOWADLO -> "Kowadło"; Skin.TERMINAL -> "Terminal" } }) { v -> vm.updatePrefs { it.copy(skin = v) } }
        Choice(Energy.entries, p.energy, { when (it) { Energy.LOW -> "niska"; Energy.NORMAL -> "normalna"; Energy.HIGH -> "wysoka" } }) { vm.setEnergy(it) }
        Hour("Raport poranny (GG:MM)", p.morningHour, p.morningMinute) { h, m -> vm.updatePrefs { it.copy(morningHour = h, morningMinute = m) } }
        Hour("Raport wieczorny (GG:MM)", p.eveningHour, p.eveningMinute) { h, m -> vm.updatePrefs { it.copy(eveningHour = h, eveningMinute = m) } }

        SectionTitle("companion-hub")
        PrefField("Adres serwera", p.weltetecUrl) { v -> vm.updatePrefs { it.copy(weltetecUrl = v) } }
        Secret("Token (lnt_…)", Key.WELTETEC_TOKEN, vm)
        PrefField("Gry Lunety (po przecinku)", p.lunetaGames) { v -> vm.updatePrefs { it.copy(lunetaGames = v) } }
        SectionTitle("Vikunja · Todoist · Leantime")
        PrefField("Adres Vikunji", p.vikunjaUrl) { v -> vm.updatePrefs { it.copy(vikunjaUrl = v) } }
        Secret("Token Vikunji (tk_…)", Key.VIKUNJA_TOKEN, vm)
        PrefField("Id projektu Inbox", p.vikunjaInboxProjectId.takeIf { it > 0 }?.toString().orEmpty()) { v -> vm.updatePrefs { it.copy(vikunjaInboxProjectId = v.toLongOrNull() ?: 0) } }
        PrefField("Projekty kategorii (kategoria:projekt, …)", p.categoryProjects) { v -> vm.updatePrefs { it.copy(categoryProjects = v) } }
        Secret("Token Todoist", Key.TODOIST_TOKEN, vm)
        Toggle("Szybkie dodanie: opcja „do Todoist”", p.quickAddToTodoist) { v -> vm.updatePrefs { it.copy(quickAddToTodoist = v) } }
        PrefField("Adres Leantime", p.leantimeUrl) { v -> vm.updatePrefs { it.copy(leantimeUrl = v) } }
        Secret("Klucz Leantime", Key.LEANTIME_KEY, vm)

        SectionTitle("Czujniki")
        Toggle("Kalendarz", p.calendarEnabled) { v -> sensor(v, listOf(Manifest.permission.READ_CALENDAR)) { it.copy(calendarEnabled = v) } }
        Toggle("Czas w apkach", p.usageEnabled) { v -> usage(v) { it.copy(usageEnabled = v) } }
        Toggle("Wysyłaj raport użycia", p.usageUpload) { v -> vm.updatePrefs { it.copy(usageUpload = v) } }
        Toggle("Sen (z ekranu)", p.lifeSleep, { vm.forgetLife("sleep") }) { v -> usage(v) { it.copy(lifeSleep = v) } }
        Toggle("SMS", p.lifeSms, { vm.forgetLife("sms") }) { v -> sensor(v, listOf(Manifest.permission.READ_SMS)) { it.copy(lifeSms = v) } }
        Toggle("Połączenia", p.lifeCalls, { vm.forgetLife("calls") }) { v -> sensor(v, listOf(Manifest.permission.READ_CALL_LOG)) { it.copy(lifeCalls = v) } }
        Toggle("Lokalizacja", p.lifeLocation, { vm.forgetLife("location") }) { v ->
            sensor(v, listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) { it.copy(lifeLocation = v) }
        }
        Toggle("Kroki", p.lifeSteps, { vm.forgetLife("steps") }) { v -> sensor(v, listOf(Manifest.permission.ACTIVITY_RECOGNITION)) { it.copy(lifeSteps = v) } }
        Toggle("Samopoczucie wieczorem", p.lifeCheckins, { vm.forgetLife("checkins") }) { v -> vm.updatePrefs { it.copy(lifeCheckins = v) } }
        Toggle("Nagrania rozmów: " + p.recordingsUri.ifBlank { "brak folderu" }, p.recordingsUri.isNotBlank(), { vm.forgetLife("recordings") }) { v ->
            if (v) folder.launch(null) else vm.updatePrefs { it.copy(recordingsUri = "") }
        }
        Text("Wysyłka doby na serwer:", style = MaterialTheme.typography.bodySmall, color = Palette.muted)
        val up = p.lifeUpload.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("sleep" to "sen", "steps" to "kroki", "mood" to "nastrój", "places" to "miejsca", "calls" to "rozmowy").forEach { (k, l) ->
                FilterChip(selected = k in up, onClick = { vm.updatePrefs { it.copy(lifeUpload = (if (k in up) up - k else up + k).joinToString(",")) } }, label = { Text(l) })
            }
        }

        SectionTitle("Gemini")
        PrefField("Adres API", p.geminiUrl) { v -> vm.updatePrefs { it.copy(geminiUrl = v) } }
        PrefField("Zapasowy adres", p.geminiFallbackUrl) { v -> vm.updatePrefs { it.copy(geminiFallbackUrl = v) } }
        PrefField("Model", p.geminiModel) { v -> vm.updatePrefs { it.copy(geminiModel = v) } }
        Secret("Klucz API", Key.GEMINI_KEY, vm)
        Toggle("Dołączaj zadania do kontekstu", p.geminiContextQuests) { v -> vm.updatePrefs { it.copy(geminiContextQuests = v) } }
        TermOutlinedButton(onClick = { vm.pingGemini() }) { Text("Sprawdź most Gemini") }
        ping?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Palette.muted) }

        SectionTitle("Aktualizacje")
        PrefField("Repozytorium (https://host/właściciel/repo)", p.updateRepoUrl) { v -> vm.updatePrefs { it.copy(updateRepoUrl = v) } }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TermOutlinedButton(onClick = { vm.checkUpdate() }) { Text("Sprawdź") }
            upd.release?.let { r -> TermButton(onClick = { vm.installUpdate(r) }) { Text("Zainstaluj ${r.version}") } }
        }
        upd.message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Palette.muted) }

        SectionTitle("Synchronizacja")
        s.sync.values.sortedBy { it.source }.forEach { st ->
            Text("${if (st.ok) "●" else "✗"} ${st.source} · ${Time.fmt(st.at)} · ${st.text}",
                style = MaterialTheme.typography.bodySmall, color = if (st.ok) Palette.muted else Palette.red)
        }
        TermButton(onClick = { vm.syncNow() }, modifier = Modifier.padding(top = 4.dp)) { Text("⟳ Synchronizuj teraz") }

        HomeVpnSettings()
        HomelabSection()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choice(values: List<T>, current: T, label: (T) -> String, pick: (T) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { v -> FilterChip(selected = v == current, onClick = { pick(v) }, label = { Text(label(v)) }) }
    }

/** Pole zapisywane przy każdej zmianie; trzyma własny tekst, bo Settings przycina zapisaną wartość. */
@Composable
private fun PrefField(label: String, value: String, save: (String) -> Unit) {
    var t by remember { mutableStateOf(value) }
    OutlinedTextField(t, { t = it; save(it) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

/** "7:30" → 7, 30; inne wpisy czekają na poprawny. */
@Composable
private fun Hour(label: String, h: Int, m: Int, save: (Int, Int) -> Unit) =
    PrefField(label, "%d:%02d".format(h, m)) { v ->
        val hm = v.split(':').map { it.trim().toIntOrNull() }
        if (hm.size == 2 && hm[0] in 0..23 && hm[1] in 0..59) save(hm[0]!!, hm[1]!!)
    }

/** Token nigdy nie wraca na ekran: widać tylko, czy jest zapisany. */
@Composable
private fun Secret(label: String, k: Key, vm: MainViewModel) {
    var t by remember { mutableStateOf("") }
    var has by remember { mutableStateOf(vm.hasSecret(k)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(t, { t = it }, Modifier.weight(1f), label = { Text(label + if (has) " ✓ zapisany" else "") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        TermTextButton(onClick = { vm.setSecret(k, t); t = ""; has = vm.hasSecret(k) }) { Text(if (t.isBlank() && has) "Usuń" else "Zapisz") }
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, forget: (() -> Unit)? = null, set: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(on, onValueChange = set), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        forget?.let { TermTextButton(onClick = it) { Text("zapomnij") } }
        Switch(on, null)
    }
