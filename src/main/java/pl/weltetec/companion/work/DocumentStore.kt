/*
 * Turns a note into a document for upload: marks it with the document kind, recipient and a new
 * client id, then queues it (doc.create and doc.file), which SyncEngine.deliver sends.
 */
package pl.weltetec.companion.work

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.weltetec.companion.app
import pl.weltetec.companion.domain.DocKind
import pl.weltetec.companion.domain.Documents

/** Dokumenty: notatka z plikami → dokument na serwerze (z wysyłką do adresata). */
object DocumentStore {

    /** Zapisany dokument: notatka i nazwa pliku. */
    data class Saved(val noteId: Long, val fileName: String)

    /**
     * Kolejkuje notatkę jako dokument [kind] dla adresata [to]. Null = w kolejce,
     * inaczej powód odmowy.
     */
    suspend fun send(ctx: Context, noteId: Long, kind: DocKind, to: String): String? =
        withContext(Dispatchers.IO) {
            val app = ctx.app
            val notes = app.db.notes()
            val sendTo = Documents.validRecipient(to) ?: return@withContext "Zły adresat: $to"
            notes.note(noteId) ?: return@withContext "Notatki już nie ma."
            // A fresh client id each time, so a document sent again is a new document on the server.
            notes.markDocument(noteId, kind.key, sendTo, UUID.randomUUID().toString())
            // Repository.queueNote queues doc.create and a doc.file for each scan or PDF.
            app.repo.queueNote(noteId)
            null
        }
}
