/*
 * Renders one agent-task proposal as a header, title and body preview, then a single status area
 * chosen from the status argument and the clock. A null status means undecided, the ellipsis
 * string means a send is in progress, and any other string is shown as the result. Only undecided,
 * unexpired proposals get buttons, and those hand the decision to the view model's
 * decideAgentTask.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.domain.GeminiBridge

// Card for a proposed agent task: target, title and body preview, then either the expiry
// note, the sending/result status, or accept and decline buttons while it is still open.
@Composable
fun AgentTaskCard(p: GeminiBridge.AgentTaskProposal, status: String?, vm: MainViewModel) {
    // Expiry is checked only while status is null, so a decided proposal keeps its status after
    // expiry; the time is read during composition, and nothing here recomposes the card when that
    // moment passes.
    val expired = status == null && p.expired(System.currentTimeMillis())
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            "$ zadanie dla agenta → ${p.target.ifBlank { "?" }}",
            color = Palette.soft, style = MaterialTheme.typography.labelSmall
        )
        Text(
            p.title, color = Palette.text, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 2.dp)
        )
        // Blank bodies drop the line entirely, and longer ones are cut to their first 400
        // characters.
        if (p.body.isNotBlank()) Text(
            p.body.take(400), color = Palette.muted,
            style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp)
        )
        when {
            expired -> Text(
                "propozycja wygasła", color = Palette.dim,
                style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp)
            )
            // This check must stay above the generic non-null branch, or the in-progress marker
            // would be shown in green as if it were a result.
            status == "…" -> Text(
                "wysyłam…", color = Palette.muted,
                style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp)
            )
            status != null -> Text(
                status, color = Palette.green,
                style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp)
            )
            else -> Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both buttons pass the same proposal, and only the boolean differs: true accepts
                // and false declines.
                TermButton(onClick = { vm.decideAgentTask(p, true) }) { Text("[AKCEPTUJĘ]") }
                Spacer(Modifier.width(8.dp))
                TermOutlinedButton(onClick = { vm.decideAgentTask(p, false) }) { Text("[ODRZUĆ]") }
            }
        }
    }
}
