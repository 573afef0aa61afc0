/*
 * Compose dialogs for quest actions. RescheduleDateDialog keeps the typed text in remembered
 * state, re-parses it on every recomposition, and on confirm converts the parsed local time in
 * Time.zone to epoch milliseconds for the caller. ReasonChips shows a wrapping row of chips with
 * one selected option.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.Time

@Composable
fun RescheduleDateDialog(q: Quest, onSave: (Long) -> Unit, onDismiss: () -> Unit) {
    // Remembered so the formatter is not rebuilt on each recomposition.
    val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm") }
    // Starts from the quest's due time, or tomorrow at 09:00 when it has none
    var value by remember {
        mutableStateOf(
            (q.dueAt?.let { Instant.ofEpochMilli(it).atZone(Time.zone).toLocalDateTime() }
                ?: LocalDateTime.now(Time.zone).plusDays(1).withHour(9).withMinute(0)).format(formatter)
        )
    }
    // Any parse failure, whether a wrong format or an out-of-range field, becomes null. That
    // disables the save button and marks the field as an error. Trimming lets surrounding spaces
    // pass.
    val parsed = runCatching { LocalDateTime.parse(value.trim(), formatter) }.getOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TermTextButton(onClick = {
            parsed?.let { dt ->
                val millis = dt.atZone(Time.zone).toInstant().toEpochMilli()
                // Only reached with a valid parse. The dialog does not dismiss itself here.
                onSave(millis)
            }
        }, enabled = parsed != null) { Text("Zapisz") } },
        dismissButton = { TermTextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text("Przełóż zadanie") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Wpisz datę i godzinę (RRRR-MM-DD GG:MM).")
                OutlinedTextField(value = value, onValueChange = { value = it }, singleLine = true,
                    isError = parsed == null)
            }
        },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReasonChips(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Selection is by string equality, so duplicate options all show as selected together.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o ->
            FilterChip(selected = selected == o, onClick = { onSelect(o) },
                label = { Text(o) })
        }
    }
}
