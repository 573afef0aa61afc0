/*
 * Shows a dialog that offers replacement quests for the current one. The user first picks a
 * reason, then taps a suggestion. The reason is kept in remembered local state and is passed
 * together with the tapped quest to onPick. There is no confirm button, so tapping a row is the
 * only way to choose, and closing goes through onDismiss. The loading text, the message and the
 * first-step offer appear only when the caller passes them.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Quest

/**
 * The first-step button needs both firstStepMin and onFirstStep; if either one is null, it is
 * hidden.
 */
@Composable
fun SwapDialog(
    current: Quest,
    options: List<DecisionEngine.Suggestion>,
    onPick: (Quest, reason: String) -> Unit,
    onDismiss: () -> Unit,
    loading: Boolean = false,
    message: String? = null,
    firstStepMin: Int? = null,
    onFirstStep: (() -> Unit)? = null,
) {
    // Domyślny powód: niska energia.
    var reason by remember { mutableStateOf("niska energia") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TermTextButton(onDismiss) { Text("Zamknij") } },
        title = { Text("Nie masz ochoty na „${current.title}”?") },
        text = {
            Column {
                Text("Powód (zapisze się w Kronice):", style = MaterialTheme.typography.bodySmall)
                val reasons = listOf("niska energia", "brak głowy", "nie zdążę", "chcę coś innego")
                // Tapping a chip replaces reason, and the remembered value survives recomposition.
                // Each row's click reads the reason that is current when the row is tapped.
                ReasonChips(reasons, selected = reason) { reason = it }
                if (message != null) {
                    Text(message, modifier = Modifier.padding(top = 10.dp), color = Palette.Yellow)
                }
                if (loading) {
                    Text("Pytam quests.example o zamienniki…", modifier = Modifier.padding(top = 12.dp))
                }
                if (firstStepMin != null && onFirstStep != null) {
                    TermTextButton(onFirstStep) {
                        Text("Może pierwsza kropla: zacznij od ~$firstStepMin min i zobacz")
                    }
                }
                // Shown only when nothing is loading, there are no options and there is no
                // first-step offer, for example loading=false, options empty and
                // firstStepMin=null.
                if (!loading && options.isEmpty() && firstStepMin == null) {
                    Text("Brak zamienników, które mieszczą się w czasie.",
                        modifier = Modifier.padding(top = 12.dp))
                }
                options.forEach { s ->
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onPick(s.quest, reason) }
                            .padding(vertical = 8.dp),
                    ) {
                        val est = s.quest.estimateMin
                        // The minutes prefix is left out when estimateMin is null. A 25-minute
                        // quest reads icon, "25 min — ", title; a quest with no estimate reads
                        // icon then title.
                        Text(Palette.typeIcon(s.quest.type) +
                                " " + (est?.let { "$it min — " } ?: "") + s.quest.title)
                        Text(s.reasons.joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // This line is always shown, whatever the options are.
                Text("„${current.title}” zostaje w kolejce POTEM.",
                    modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
