/*
 * Renders a home-lab panel and a full-screen dialog that both draw on the shared InfraWatch.state
 * flow, which each composable here collects on its own. HomelabSection calls restore and then
 * probe once, hides itself unless access is true, and otherwise shows alert counts and a button
 * that opens HomelabDialog. The dialog uses a local flag to switch between an alert list and an
 * inventory list. It launches InfraWatch loaders in a coroutine tied to the composition and reads
 * their results back from the same state. Closing the dialog or leaving the inventory view calls
 * dropInventory, so inventory data is kept only while it is on screen.
 */
package pl.weltetec.companion.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.launch
import pl.weltetec.companion.domain.InfraAlert
import pl.weltetec.companion.domain.InfraAlerts
import pl.weltetec.companion.domain.InfraInventory
import pl.weltetec.companion.domain.InfraKinds
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.work.InfraWatch
import java.time.Instant

/**
 * Sekcja Homelab: alerty infra-monitora + inwentarz.
 * Pokazywana tylko gdy [InfraWatch] dał dostęp.
 */

@Composable
fun HomelabSection() {
    val ctx = LocalContext.current
    val st by InfraWatch.state.collectAsState()
    // Keyed on Unit, so restore and then probe run once each time the section enters composition.
    // The effect sits above the access check, so probing still happens while the section is
    // hidden.
    LaunchedEffect(Unit) { InfraWatch.restore(ctx); InfraWatch.probe(ctx) }

    // Null and false both mean hidden, so nothing renders until access is confirmed as true.
    if (st.access != true) return

    var open by remember { mutableStateOf(false) }

    SectionTitle("🖥 Homelab")
    Panel {
        Column {
            // Counts returns Unit, so let always gives a non-null value and the fallback text
            // appears only when alerts is null.
            st.alerts?.let { Counts(it) } ?: Text(
                if (st.loading) "Pobieram alerty…" else "Brak świeżych danych.",
                style = MaterialTheme.typography.bodySmall,
            )
            st.error?.let { Text(it, color = Palette.red, style = MaterialTheme.typography.bodySmall) }
            Text(
                "Dane tylko w pamięci telefonu (mapa wersji = mapa podatności). Powiadomienie przy nowym critical.",
                color = Palette.muted, style = MaterialTheme.typography.labelSmall,
            )
            TermButton(
                onClick = { open = true },
                modifier = Modifier.padding(top = 6.dp).heightIn(min = 48.dp),
            ) { Text("Otwórz alerty") }
        }
    }

    // Dismissal clears the flag and drops inventory in one step, so the dialog reopens on the
    // alerts view with no stale inventory.
    if (open) HomelabDialog(onDismiss = { open = false; InfraWatch.dropInventory() })
}

@Composable
private fun Counts(a: InfraAlerts) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Critical and warning counts take a color only when above zero, while info stays muted at
        // any value.
        Text("🔴 ${a.critical}", color = if (a.critical > 0) Palette.red else Palette.muted, style = MaterialTheme.typography.titleMedium)
        Text("🟡 ${a.warning}", color = if (a.warning > 0) Palette.yellow else Palette.muted, style = MaterialTheme.typography.titleMedium)
        Text("🔵 ${a.info}", color = Palette.muted, style = MaterialTheme.typography.titleMedium)
    }
}

/** Pełny ekran – przyciski Odśwież/Inwentarz działają bez zamykania okna. */
@Composable
private fun HomelabDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val st by InfraWatch.state.collectAsState()
    var showInventory by remember { mutableStateOf(false) }

    // Turning off the platform default width lets the column's fillMaxSize cover the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Palette.bg).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (showInventory) "📋 Inwentarz" else "🖥 Homelab",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                TermTextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text("Zamknij") }
            }
            Row(
                modifier = Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One button refreshes whichever view is showing. It is disabled while state
                // reports loading, which stops this button from starting overlapping loads.
                TermOutlinedButton(
                    onClick = { scope.launch { if (showInventory) InfraWatch.loadInventory(ctx) else InfraWatch.refresh(ctx, notify = false) } },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !st.loading,
                ) { Text("Odśwież") }
                if (showInventory) {
                    // Returning to alerts discards the inventory at once instead of keeping it for
                    // the next switch.
                    TermOutlinedButton(
                        onClick = { showInventory = false; InfraWatch.dropInventory() },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Alerty") }
                } else {
                    TermOutlinedButton(
                        onClick = {
                            showInventory = true
                            scope.launch { InfraWatch.loadInventory(ctx) }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Inwentarz") }
                }
            }

            st.error?.let { Text(it, color = Palette.red, style = MaterialTheme.typography.bodySmall) }
            if (st.loading) Text("Pobieram…", color = Palette.muted, style = MaterialTheme.typography.bodySmall)

            if (showInventory) {
                st.inventory?.let { InventoryList(it) }
            } else {
                st.alerts?.let { a ->
                    Counts(a)
                    a.generatedAt?.let { Text("stan z: ${shortTime(it)}", color = Palette.muted, style = MaterialTheme.typography.labelSmall) }
                    // Tapping any alert row switches to the inventory view and loads it, as the
                    // inventory button does.
                    AlertList(a, onOpen = {
                        showInventory = true
                        scope.launch { InfraWatch.loadInventory(ctx) }
                    })
                }
            }
        }
    }
}

@Composable
private fun AlertList(a: InfraAlerts, onOpen: () -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (a.alerts.isEmpty()) item { Text("Brak alertów", color = Palette.muted, style = MaterialTheme.typography.bodyMedium) }
        // Rows follow a.sorted and are keyed by alert id, so ids must be unique within one list
        // for LazyColumn.
        items(a.sorted, key = { it.id }) { al -> AlertRow(al, onOpen) }
    }
}

@Composable
private fun AlertRow(al: InfraAlert, onOpen: () -> Unit) {
    Panel(modifier = Modifier.fillMaxWidth().clickable { onOpen() }) {
        Column {
            Text(al.level.icon + " " + al.title, style = MaterialTheme.typography.titleSmall)
            al.reason?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Version and latest version are joined with an arrow, so "1.2" and "1.3" give "1.2 →
            // 1.3". When both are null, the empty join becomes null, so no blank segment reaches
            // meta.
            val v = listOfNotNull(al.version, al.latestVersion).ifEmpty { null }?.joinToString(" → ")
            // Missing parts are skipped, so a lone kind prints without separators, and the line is
            // hidden when all three parts are absent.
            val meta = listOfNotNull(al.kind, v, al.since?.let { "od ${shortTime(it)}" }).joinToString(" · ")
            if (meta.isNotBlank()) Text(meta, color = Palette.muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun InventoryList(inv: InfraInventory) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (inv.counts.isNotEmpty()) {
            item {
                Text(
                    inv.counts.entries.joinToString(" · ") { "${it.key} ${it.value}" },
                    color = Palette.muted, style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Each kind gets a header keyed "k:" and items keyed "i:" plus the kind and id, since ids
        // repeat across kinds. The prefixes keep header, item and events keys from colliding.
        inv.byKind.forEach { (kind, items) ->
            item(key = "k:$kind") { Text("${InfraKinds.label(kind)} (${items.size})", style = MaterialTheme.typography.titleSmall) }
            items(items, key = { "i:$kind:${it.id}" }) { item ->
                Panel(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "  ${item.id} · ${InfraKinds.statusIcon(item.status)}${item.version?.let { v -> " v$v" }.orEmpty()}",
                        color = Palette.muted, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        if (inv.events.isNotEmpty()) {
            item(key = "events") { Text("zdarzenia", style = MaterialTheme.typography.titleSmall) }
            // Events are addressed by index with no key, so they are matched to their rows by
            // position.
            items(inv.events.size) { i ->
                val e = inv.events[i]
                Panel(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "${e.at?.let { shortTime(it) }.orEmpty()} · ${e.title} · ${e.text.orEmpty()}",
                        color = Palette.muted, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** Czas ISO-8601 → 'd.MM HH:mm' w strefie [Time.zone]; przy błędzie parsowania zwraca wejście. */
private fun shortTime(iso: String): String = try {
    // Instant.parse needs an ISO instant with an offset or Z; anything else throws, and the catch
    // returns the input unchanged. The day is unpadded and the other fields have two digits, so
    // day 3, month 7 at 09:05 prints "3.07 09:05".
    val d = Instant.parse(iso).atZone(Time.zone)
    "%d.%02d %02d:%02d".format(d.dayOfMonth, d.monthValue, d.hour, d.minute)
} catch (e: Throwable) { iso }
