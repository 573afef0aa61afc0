/*
 * Keeps observable state for scanning documents: scan() raises the pick flag, while invoiceTo()
 * presets kind, caption and recipient and then runs the launch callback.
 */
package pl.weltetec.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import pl.weltetec.companion.domain.DocKind
import pl.weltetec.companion.domain.Documents
import pl.weltetec.companion.work.DocumentStore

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
