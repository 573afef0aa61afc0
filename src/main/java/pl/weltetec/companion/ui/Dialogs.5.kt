/*
 * Shows a dialog for postponing a quest to one of several preset moments, along with a short
 * reason. Each moment is computed as epoch milliseconds in Time.zone and checked with
 * DecisionEngine.deferRefusal. A refused moment appears as a disabled button showing the refusal
 * text. Picking an allowed moment passes its milliseconds and the current reason to onPick.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time

@Composable
fun DeferDialog(q: Quest, onPick: (Long, String) -> Unit, onDismiss: () -> Unit) {
    // Kept in remember so the picked reason survives recomposition; it starts on the first reason
    // chip's label.
    val reason = remember { mutableStateOf("nie teraz") }
    val zone = Time.zone
    // Read again on every recomposition, so "za 2 h" and the presence of "dziś 19:00" follow the
    // current clock.
    val now = ZonedDateTime.now(zone)
    val today = now.toLocalDate()
    // "dziś 19:00" is offered only when the current hour is below 18, so at 17:59 but not at
    // 18:00. next(SATURDAY) is strictly after today, so on a Saturday the weekend chip lands on
    // the following Saturday at 10:00.
    val chips = listOfNotNull(
        "za 2 h" to now.plusHours(2).toInstant().toEpochMilli(),
        if (now.hour < 18) "dziś 19:00" to deferAt(today, 19) else null,
        "jutro 9:00" to deferAt(today.plusDays(1), 9),
        "jutro 17:00" to deferAt(today.plusDays(1), 17),
        "w weekend" to deferAt(today.with(TemporalAdjusters.next(DayOfWeek.SATURDAY)), 10),
        "za tydzień" to deferAt(today.plusDays(7), 9),
    )
    // The dialog has no confirm action, because tapping an enabled time button is the choice.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TermTextButton(onDismiss) { Text("Anuluj") } },
        title = { Text("Kiedy wrócić do „${q.title}”?") },
        text = {
            Column {
                ReasonChips(
                    listOf("nie teraz", "brak czasu", "czekam na coś", "zła pora"),
                    reason.value,
                ) { reason.value = it }
                // When latestDefer returns null, no deadline hint is shown.
                Rules.latestDefer(q)?.let {
                    Text(
                        "Termin pozwala najpóźniej na ${Time.fmt(it)}.",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                chips.forEach { (label, at) ->
                    val refusal = DecisionEngine.deferRefusal(q, at)
                    TermTextButton(
                        onClick = { onPick(at, reason.value) },
                        enabled = refusal == null,
                    ) {
                        Text(if (refusal == null) "$label · ${Time.fmt(at)}" else "$label · $refusal")
                    }
                }
            }
        },
    )
}

// Epoch milliseconds of the given date at full hour h in the app's time zone.
private fun deferAt(d: LocalDate, h: Int) =
    d.atTime(LocalTime.of(h, 0)).atZone(Time.zone).toInstant().toEpochMilli()
