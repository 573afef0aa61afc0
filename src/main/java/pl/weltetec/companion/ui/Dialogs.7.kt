/*
 * Shows a dialog where the user reviews and edits a quest's steps. Each step has a title and a
 * point value. The dialog works on a local mutable copy of the steps from `StepsUi`. The full list
 * goes back through `onSave` only on confirm, and dismissing drops the edits. Loading, hint and
 * message flags from the same state decide which notes appear and whether saving is allowed.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Alert dialog for editing quest steps: a list of editable step rows with their
// values, a confirm button that saves them, and a dismiss button.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StepsDialog(
    u: MainViewModel.StepsUi,
    onSave: (List<Pair<String, Int>>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on `u.steps`, so a new list from the view model replaces any local edits, while
    // ordinary recomposition keeps them.
    val rows = remember(u.steps) {
        // Steps are immutable pairs, so each edit swaps the element at its index, and the state
        // list sees that change.
        mutableStateListOf(*u.steps.toTypedArray())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TermTextButton(onClick = { onSave(rows.toList()) }, enabled = !u.loading) {
                // Confirm is disabled while loading, and `toList()` hands over a snapshot rather
                // than the live state list.
                Text("Zapisz")
            }
        },
        dismissButton = {
            TermTextButton(onClick = onDismiss) { Text("Zamknij") }
        },
        title = {
            val pref = if (u.fromHint) "💡 Podpowiedź: „" else "✂ Rozbij „"
            Text("$pref${u.quest.title}”")
        },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                if (u.loading) Text("Chwila…", modifier = Modifier.padding(bottom = 8.dp))
                // The note appears only for hint-sourced steps once loading has finished and no
                // message is pending.
                if (u.fromHint && !u.loading && u.message == null) {
                    Text(
                        "Kroki zaproponował Gienek. Popraw, jeśli trzeba — zapisuje się dopiero po „Zapisz”.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Editing a title keeps the row's points and cuts the text to 200 characters, so
                // pasting 250 keeps the first 200.
                rows.forEachIndexed { i, (title, pts) ->
                    OutlinedTextField(
                        value = title,
                        onValueChange = { rows[i] = it.take(200) to pts },
                        label = { Text("Krok ${i + 1}") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Points can only be picked from these six values, so a row that arrives
                        // with 12 shows no selected chip until one is tapped.
                        listOf(5, 10, 15, 20, 25, 30).forEach { p ->
                            FilterChip(
                                selected = p == pts,
                                onClick = { rows[i] = title to p },
                                label = { Text("$p p") },
                            )
                        }
                    }
                }
                // Only adding is capped: a list of six or more rows hides the button, and new rows
                // start empty at 15 points.
                if (rows.size < 6) {
                    TermTextButton(onClick = { rows.add("" to 15) }) { Text("+ krok") }
                }
                u.message?.let {
                    Text(
                        it,
                        color = Palette.yellow,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
    )
}
