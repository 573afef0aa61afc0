/*
 * Room DAO for notes and their attached file rows. Observer queries emit fresh lists whenever
 * their tables change, suspend functions read and edit single rows, and the outbox queries track
 * each note's server sync through clientId, serverId and serverStatus. markDocument runs its two
 * updates in one transaction, so a note marked as a document always has all its files flagged for
 * upload again.
 */
package pl.weltetec.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

// ── Notes + attached files ──

@Dao
interface NotesDao {
    /**
     * Sorting by noteId and then createdAt keeps each note's files together and in attachment order.
     */
    @Query("SELECT * FROM note_files ORDER BY noteId, createdAt")
    fun observeFiles(): Flow<List<NoteFileEntity>>

    /**
     * Newest first, because a larger at timestamp sorts earlier.
     */
    @Query("SELECT * FROM notes ORDER BY at DESC")
    fun observeNotes(): Flow<List<NoteEntity>>
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun note(id: Long): NoteEntity?
    @Insert
    suspend fun insert(n: NoteEntity): Long
    /**
     * Changes only the text and leaves the sync fields as they are.
     */
    @Query("UPDATE notes SET text = :text WHERE id = :id")
    suspend fun setText(id: Long, text: String)
    /**
     * Removes only the note row; its files are deleted separately through deleteFiles.
     */
    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun delete(id: Long)
    @Insert
    suspend fun insertFile(f: NoteFileEntity): Long
    @Query("SELECT * FROM note_files WHERE id = :id")
    suspend fun file(id: Long): NoteFileEntity?
    @Query("SELECT * FROM note_files WHERE noteId = :noteId ORDER BY createdAt")
    suspend fun files(noteId: Long): List<NoteFileEntity>
    /**
     * Deletes a single attachment; deleteFiles below removes every attachment of a note.
     */
    @Query("DELETE FROM note_files WHERE id = :id")
    suspend fun deleteFile(id: Long)
    @Query("DELETE FROM note_files WHERE noteId = :noteId")
    suspend fun deleteFiles(noteId: Long)
    // outbox
    @Query("SELECT * FROM notes WHERE clientId = :clientId")
    suspend fun byClientId(clientId: String): NoteEntity?
    @Query("UPDATE notes SET serverId = :serverId, serverStatus = :status WHERE id = :id")
    suspend fun setServer(id: Long, serverId: Long?, status: String?)
    /**
     * Matches on clientId rather than id, so a status can be recorded before the server id is
     * known.
     */
    @Query("UPDATE notes SET serverStatus = :status WHERE clientId = :clientId")
    suspend fun setServerStatus(clientId: String, status: String?)
    /**
     * Clears serverId and sets the status to 'pending', which puts the note back into the unsent
     * count.
     */
    @Query("""UPDATE notes SET docKind = :kind, sendTo = :sendTo, clientId = :clientId,
              serverId = NULL, serverStatus = 'pending' WHERE id = :id""")
    suspend fun markDocumentRaw(id: Long, kind: String?, sendTo: String?, clientId: String?)

    // Oznacza notatkę jako dokument i ponownie kolejkuje wysyłkę jej plików.
    @Transaction
    suspend fun markDocument(id: Long, kind: String?, sendTo: String?, clientId: String?) {
        // Runs first to set the document fields, and then resetUploaded re-queues every file.
        markDocumentRaw(id, kind, sendTo, clientId)
        resetUploaded(id)
    }
    @Query("UPDATE note_files SET uploaded = 0 WHERE noteId = :noteId")
    suspend fun resetUploaded(noteId: Long)
    /**
     * Flags one file as sent, so a re-upload can skip it.
     */
    @Query("UPDATE note_files SET uploaded = 1 WHERE id = :id")
    suspend fun markUploaded(id: Long)
    // Liczba notatek czekających na wysyłkę
    // (queued = robocze, serverStatus niefinalny).
    @Query("SELECT COUNT(*) FROM notes WHERE queued = 1 OR " +
        "(serverStatus IS NOT NULL AND serverStatus NOT IN ('done','failed'))")
    /**
     * For example, serverStatus 'pending' is counted and 'done' is not; a note with a null status
     * and queued false is not counted.
     */
    fun observeUnsent(): Flow<Int>
    // Suma bajtów plików notatek.
    @Query("SELECT COALESCE(SUM(sizeBytes), 0) FROM note_files")
    suspend fun totalBytes(): Long
}
