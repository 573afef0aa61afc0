/*
 * Shows a dialog for choosing how a quest repeats, offering preset rules built from the weekday of
 * its due date. The choice goes back through onPick, where null clears repetition, and onDismiss
 * runs when the dialog is cancelled.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.Instant
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Time

@Composable
fun RepeatDialog(q: Quest, onPick: (Recurrence?) -> Unit, onDismiss: () -> Unit) {
    // Dzień tygodnia z terminu zadania; bez terminu — null.
    val day = q.dueAt?.let {
        // Epoch milliseconds are converted in Time.zone, so the weekday follows that zone.
        Instant.ofEpochMilli(it).atZone(Time.zone).dayOfWeek
    }
    // Keyed on the weekday, so presets are rebuilt only when it changes.
    val presets = remember(day) { Recurrence.presets(day) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🔁 Powtarzanie: ${q.title}") },
        text = {
            Column {
                val now = q.repeat?.label()?.let { "Teraz: $it." } ?: "Zadanie jest jednorazowe."
                Text(
                    "$now Po „zrobione” wraca z następnym terminem; zajęcia stałe " +
                        "przechodzą dalej same.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // distinct() uses Recurrence equality, so presets that coincide show only one
                // button; each tap passes its rule to onPick.
                presets.distinct().forEach { r -> TermTextButton({ onPick(r) }) { Text(r.label()) } }
                Text(
                    "Inne reguły wpiszesz w szybkim dodawaniu: „co 3 dni”, " +
                        "„co pn i czw”, „w weekendy”.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        confirmButton = {
            if (q.repeat != null) TermTextButton({ onPick(null) }) { Text("Usuń powtarzanie") }
        },
        dismissButton = { TermTextButton(onDismiss) { Text("Anuluj") } },
    )
}
