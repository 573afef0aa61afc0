/*
 * Keeps observable state for scanning documents: scan() raises the pick flag, while invoiceTo()
 * presets kind, caption and recipient and then runs the launch callback.
 */
package pl.weltetec.companion.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.domain.DocKind
import pl.weltetec.companion.domain.Documents
import pl.weltetec.companion.work.DocumentStore
import pl.weltetec.companion.work.NotesStore
import pl.weltetec.companion.work.Scheduler
import pl.weltetec.companion.work.ServerCache

/**
 * Stan przepływu skanowania dokumentów.
 */
class DocFlow {
    /**
     * Only scan() sets this here; nothing in this class clears it.
     */
    var pick by mutableStateOf(false)
    var kind by mutableStateOf(DocKind.INVOICE)
    var caption by mutableStateOf("")
    var sendTo: String? by mutableStateOf(null)
    var result: DocumentStore.Saved? by mutableStateOf(null)
    var busy by mutableStateOf(false)

    /** Akcja uruchamiana po przygotowaniu faktury do wysłania. */
    internal var launch: (() -> Unit)? = null

    fun scan() {
        pick = true
    }

    /**
     * Przygotowuje skan faktury do wysłania na [recipient].
     */
    fun invoiceTo(recipient: String) {
        kind = DocKind.INVOICE
        caption = DocKind.INVOICE.label
        // The recipient is whatever Documents.validRecipient returns, which the field's type
        // allows to be null.
        sendTo = Documents.validRecipient(recipient)
        // Called last so the callback sees kind, caption and sendTo already set; if launch is
        // unset, only the fields change.
        launch?.invoke()
    }
}

/**
 * Przepływ skanu dokumentu: [DocFlow.pick] (albo [DocFlow.launch]) otwiera wybór zdjęć/PDF-ów,
 * potem okno z rodzajem, podpisem i adresatem. Zapis to notatka-dokument ([NotesStore.create]);
 * z adresatem idzie do wysyłki ([DocumentStore.send]), a rodzaj z kategorią i tytułem zadania
 * trafia do [submit]. Każdy wynik idzie do [onTrace].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DocumentFlowHost(docs: DocFlow, prefs: Prefs, onTrace: (String) -> Unit, submit: ((DocKind, String) -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val recipients = ServerCache.state.collectAsState().value.caps.documentRecipients
    var picked by remember { mutableStateOf<List<Uri>>(emptyList()) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { picked = it }
    val types = arrayOf("image/*", "application/pdf")
    DisposableEffect(docs) { docs.launch = { pick.launch(types) }; onDispose { docs.launch = null } }
    LaunchedEffect(docs.pick) { if (docs.pick) { docs.pick = false; pick.launch(types) } }
    if (picked.isEmpty()) return
    val close = { picked = emptyList(); docs.caption = ""; docs.sendTo = null }
    AlertDialog(
        onDismissRequest = { if (!docs.busy) close() },
        title = { Text("📄 dokument · ${picked.size} plik(i)") },
        text = {
            Column {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    DocKind.entries.forEach { k ->
                        FilterChip(selected = docs.kind == k, onClick = { docs.kind = k }, label = { Text("${k.icon} ${k.label}") })
                    }
                }
                OutlinedTextField(docs.caption, { docs.caption = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("podpis") })
                if (recipients.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    recipients.forEach { (key, label) ->
                        FilterChip(selected = docs.sendTo == key, onClick = { docs.sendTo = if (docs.sendTo == key) null else key },
                            label = { Text("📤 $label") })
                    }
                }
            }
        },
        confirmButton = {
            TermButton(enabled = !docs.busy, onClick = {
                scope.launch {
                    docs.busy = true
                    val kind = docs.kind
                    val at = System.currentTimeMillis()
                    val r = NotesStore.create(ctx, Documents.noteText(kind, at, docs.caption), picked)
                    docs.result = DocumentStore.Saved(r.noteId, Documents.fileName(kind, at))
                    val to = docs.sendTo
                    val err = to?.let { DocumentStore.send(ctx, r.noteId, kind, it) }
                    if (to != null && err == null) Scheduler.syncNow(ctx)
                    onTrace(err ?: ("${kind.icon} ${kind.label}: zapisane" + (to?.let { " → $it" } ?: "")))
                    if (kind.category != null && kind.taskTitle != null) submit?.invoke(kind, kind.taskTitle)
                    docs.busy = false
                    close()
                }
            }) { Text("zapisz") }
        },
        dismissButton = { TermTextButton(onClick = close, enabled = !docs.busy) { Text("anuluj") } },
    )
}
