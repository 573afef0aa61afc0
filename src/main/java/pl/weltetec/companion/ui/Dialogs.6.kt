/*
 * Shows a confirmation dialog for abandoning a quest, sending the chosen reason to onConfirm, or
 * closing through onDismiss without one.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import pl.weltetec.companion.domain.Quest

@Composable
fun DropDialog(q: Quest, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // Starts at the first chip's label, so confirming without touching the chips still sends a
    // listed reason; remember keeps the pick across recompositions while the dialog is shown.
    var reason by remember { mutableStateOf("brak wartości") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TermTextButton(onClick = { onConfirm(reason) }) { Text("Porzuć") } },
        dismissButton = { TermTextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text("Porzucić „${q.title}”?") },
        text = {
            Column {
                Text("Porzucenie złego pomysłu to postęp, nie porażka. Można cofnąć w Kronice.",
                    style = MaterialTheme.typography.bodySmall)
                // The callback overwrites reason, so onConfirm always receives the most recently
                // picked label.
                ReasonChips(listOf("brak wartości", "nieaktualne", "zrobi ktoś inny", "za duże — rozbiję"),
                    reason) { reason = it }
            }
        }
    )
}
