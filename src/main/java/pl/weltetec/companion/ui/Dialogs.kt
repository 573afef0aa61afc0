/*
 * Shows an alert dialog for a quest's deadline, with title built from the quest and action buttons
 * gated by Rules checks; the dialog holds no state and reports every choice through the caller's
 * callbacks.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.Rules

@Composable
fun FixedTermDialog(q: Quest, onCancel: () -> Unit, onReschedule: () -> Unit, onDismiss: () -> Unit) {
    // Back press or tapping outside calls onDismiss, the same callback as the close button.
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = {
            Column {
                // When both Rules checks fail, the confirm slot renders an empty Column and only
                // the close button remains.
                if (Rules.canCancel(q)) TermTextButton(onCancel) { Text("+1 punkt za uczciwość") }
                if (Rules.canUnlock(q)) TermTextButton(onReschedule) { Text("Przenieś (odblokuj)") }
            }
        },
        dismissButton = { TermTextButton(onDismiss) { Text("Zamknij") } },
        title = { Text("Termin: ${q.title}") },
        text = {
            Text("Czy z tym gadżetem da się skończyć ciągle przy życiu?")
        })
}
