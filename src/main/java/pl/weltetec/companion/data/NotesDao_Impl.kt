/*
 * Stores and reads notes and their attached file records in a SQLite database through Room, as the
 * implementation of NotesDao. Two insert adapters are built once in init and turn NoteEntity and
 * NoteFileEntity objects into bound INSERT statements. Every other method prepares its own SQL
 * statement, binds its arguments by position, steps it and closes it in a finally block. One-shot
 * calls run through performSuspending: writes run inside a transaction, and reads run on a
 * read-only connection. observeNotes, observeFiles and observeUnsent return flows that rerun their
 * query whenever Room reports a write to the named table, and rows are rebuilt by looking up each
 * column by name.
 */
package pl.weltetec.companion.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The only state is the database handle and two insert adapters, all fixed at construction. Each
 * query method opens and closes its own statement and keeps nothing between calls, so one instance
 * can serve every caller.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NON_NULL_AS_NULLABLE", "RemoveRedundantQualifierName")
public class NotesDao_Impl(
  __db: RoomDatabase,
) : NotesDao {
  /**
   * The database every method runs against. performSuspending uses it to get a connection, and
   * createFlow uses it both to get a connection and to watch the named tables for writes.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the INSERT for notes. insert reuses it on every call, so the SQL text and the
   * binding order live in one place.
   */
  private val __insertAdapterOfNoteEntity: EntityInsertAdapter<NoteEntity>

  /**
   * Builds and binds the INSERT for note_files. insertFile reuses it in the same way that insert
   * reuses the notes adapter.
   */
  private val __insertAdapterOfNoteFileEntity: EntityInsertAdapter<NoteFileEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfNoteEntity = object : EntityInsertAdapter<NoteEntity>() {
      // The column list and the placeholders must stay in the same order as the bind calls below:
      // placeholder 1 is id and placeholder 12 is sendTo. nullif(?, 0) sends an id of 0 as NULL,
      // so the database assigns the key instead of storing 0. OR ABORT makes any constraint
      // failure end the statement with an error rather than replace or skip the row.
      override fun createQuery(): String =
          "INSERT OR ABORT INTO `notes` (`id`,`at`,`text`,`questUid`,`callId`,`category`,`queued`,`clientId`,`serverId`,`serverStatus`,`docKind`,`sendTo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all twelve placeholders from the entity. Each nullable field goes through bindNull
      // when it is null, so the column holds SQL NULL rather than an empty text or a zero.
      override fun bind(statement: SQLiteStatement, entity: NoteEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.text)
        val _tmpQuestUid: String? = entity.questUid
        if (_tmpQuestUid == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpQuestUid)
        }
        val _tmpCallId: Long? = entity.callId
        if (_tmpCallId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpCallId)
        }
        val _tmpCategory: String? = entity.category
        if (_tmpCategory == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCategory)
        }
        // SQLite has no boolean type, so queued is stored as 1 for true and 0 for false. Every
        // reader below treats any nonzero value as true, so a stored 2 would also read back as
        // true.
        val _tmp: Int = if (entity.queued) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpClientId: String? = entity.clientId
        if (_tmpClientId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpClientId)
        }
        val _tmpServerId: Long? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpServerId)
        }
        val _tmpServerStatus: String? = entity.serverStatus
        if (_tmpServerStatus == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpServerStatus)
        }
        val _tmpDocKind: String? = entity.docKind
        if (_tmpDocKind == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDocKind)
        }
        val _tmpSendTo: String? = entity.sendTo
        if (_tmpSendTo == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSendTo)
        }
      }
    }
    this.__insertAdapterOfNoteFileEntity = object : EntityInsertAdapter<NoteFileEntity>() {
      // Nine columns, in the same order as the binds in bind. As with notes, an id of 0 becomes
      // NULL through nullif, so the database picks the key.
      override fun createQuery(): String =
          "INSERT OR ABORT INTO `note_files` (`id`,`noteId`,`path`,`name`,`mime`,`sizeBytes`,`kind`,`createdAt`,`uploaded`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Every field here is non-null, so there is no bindNull branch. uploaded is written as 1 or
      // 0, just like queued for notes.
      override fun bind(statement: SQLiteStatement, entity: NoteFileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.noteId)
        statement.bindText(3, entity.path)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.mime)
        statement.bindLong(6, entity.sizeBytes)
        statement.bindText(7, entity.kind)
        statement.bindLong(8, entity.createdAt)
        val _tmp: Int = if (entity.uploaded) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
  }


  /**
   * Runs in a write transaction: the arguments mean not read-only and inside a transaction. It
   * returns the row id that SQLite reports for the newly inserted row.
   */
  public override suspend fun insert(n: NoteEntity): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfNoteEntity.insertAndReturnId(_connection, n)
    _result
  }


  /**
   * Same transaction setup as insert. A constraint failure under OR ABORT comes out of this call
   * as an exception, and the row is not written.
   */
  public override suspend fun insertFile(f: NoteFileEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfNoteFileEntity.insertAndReturnId(_connection, f)
    _result
  }


  public override fun observeNotes(): Flow<List<NoteEntity>> {
    // Newest notes come first by at, capped at 300 rows. For example, with 305 notes, the five
    // with the smallest at are never emitted until some newer ones are deleted.
    val _sql: String = "SELECT * FROM notes ORDER BY at DESC LIMIT 300"
    // createFlow runs the block once when the flow is collected, and again each time Room sees a
    // write to notes, emitting a fresh list each time. The false argument means the read is not
    // wrapped in a transaction.
    return createFlow(__db, false, arrayOf("notes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even if a column lookup or a read throws, so
      // no statement stays open between emissions.
      try {
        // Column indexes are found by name because SELECT * follows the table's own column order.
        // getColumnIndexOrThrow fails the query if a column is missing, so a renamed column shows
        // up here as an error rather than as misread data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfQueued: Int = getColumnIndexOrThrow(_stmt, "queued")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
        val _columnIndexOfDocKind: Int = getColumnIndexOrThrow(_stmt, "docKind")
        val _columnIndexOfSendTo: Int = getColumnIndexOrThrow(_stmt, "sendTo")
        val _result: MutableList<NoteEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one. An empty table
        // therefore yields an empty list, not null.
        while (_stmt.step()) {
          val _item: NoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          // Each nullable column is checked with isNull first, so SQL NULL becomes Kotlin null
          // instead of being read as a value.
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          val _tmpCallId: Long?
          if (_stmt.isNull(_columnIndexOfCallId)) {
            _tmpCallId = null
          } else {
            _tmpCallId = _stmt.getLong(_columnIndexOfCallId)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpQueued: Boolean
          val _tmp: Int
          // Reads the stored integer and maps any nonzero value to true. This matches the 1 or 0
          // written by the insert adapter.
          _tmp = _stmt.getLong(_columnIndexOfQueued).toInt()
          _tmpQueued = _tmp != 0
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpServerStatus: String?
          if (_stmt.isNull(_columnIndexOfServerStatus)) {
            _tmpServerStatus = null
          } else {
            _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
          }
          val _tmpDocKind: String?
          if (_stmt.isNull(_columnIndexOfDocKind)) {
            _tmpDocKind = null
          } else {
            _tmpDocKind = _stmt.getText(_columnIndexOfDocKind)
          }
          val _tmpSendTo: String?
          if (_stmt.isNull(_columnIndexOfSendTo)) {
            _tmpSendTo = null
          } else {
            _tmpSendTo = _stmt.getText(_columnIndexOfSendTo)
          }
          // The constructor arguments are positional, so their order must match NoteEntity's
          // parameter order. Swapping two fields of the same type would still compile and would
          // silently mix up the data.
          _item = NoteEntity(_tmpId,_tmpAt,_tmpText,_tmpQuestUid,_tmpCallId,_tmpCategory,_tmpQueued,_tmpClientId,_tmpServerId,_tmpServerStatus,_tmpDocKind,_tmpSendTo)
          _result.add(_item)
        }
        // The last expression of the block is the value emitted, a new list for each run of the
        // query.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFiles(): Flow<List<NoteFileEntity>> {
    // Returns every file record, each note's together and oldest first by createdAt. Unlike
    // observeNotes, there is no row cap.
    val _sql: String = "SELECT * FROM note_files ORDER BY noteId, createdAt"
    // Only note_files is watched. A write that touches only notes does not make this flow emit
    // again.
    return createFlow(__db, false, arrayOf("note_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _result: MutableList<NoteFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NoteFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpNoteId: Long
          _tmpNoteId = _stmt.getLong(_columnIndexOfNoteId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploaded: Boolean
          val _tmp: Int
          // uploaded is read the same way as queued: any nonzero stored value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfUploaded).toInt()
          _tmpUploaded = _tmp != 0
          // The arguments are positional in NoteFileEntity's parameter order, so path, name, mime
          // and kind must not be swapped.
          _item = NoteFileEntity(_tmpId,_tmpNoteId,_tmpPath,_tmpName,_tmpMime,_tmpSizeBytes,_tmpKind,_tmpCreatedAt,_tmpUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads on a read-only connection outside a transaction (the arguments are true, false). Returns
   * null when no row has this id.
   */
  public override suspend fun note(id: Long): NoteEntity? {
    val _sql: String = "SELECT * FROM notes WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the single placeholder; SQLite placeholder indexes start at 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfQueued: Int = getColumnIndexOrThrow(_stmt, "queued")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
        val _columnIndexOfDocKind: Int = getColumnIndexOrThrow(_stmt, "docKind")
        val _columnIndexOfSendTo: Int = getColumnIndexOrThrow(_stmt, "sendTo")
        // Only one step is taken, so at most one row is read. When there is no row, the result is
        // null.
        val _result: NoteEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          val _tmpCallId: Long?
          if (_stmt.isNull(_columnIndexOfCallId)) {
            _tmpCallId = null
          } else {
            _tmpCallId = _stmt.getLong(_columnIndexOfCallId)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpQueued: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfQueued).toInt()
          _tmpQueued = _tmp != 0
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpServerStatus: String?
          if (_stmt.isNull(_columnIndexOfServerStatus)) {
            _tmpServerStatus = null
          } else {
            _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
          }
          val _tmpDocKind: String?
          if (_stmt.isNull(_columnIndexOfDocKind)) {
            _tmpDocKind = null
          } else {
            _tmpDocKind = _stmt.getText(_columnIndexOfDocKind)
          }
          val _tmpSendTo: String?
          if (_stmt.isNull(_columnIndexOfSendTo)) {
            _tmpSendTo = null
          } else {
            _tmpSendTo = _stmt.getText(_columnIndexOfSendTo)
          }
          _result = NoteEntity(_tmpId,_tmpAt,_tmpText,_tmpQuestUid,_tmpCallId,_tmpCategory,_tmpQueued,_tmpClientId,_tmpServerId,_tmpServerStatus,_tmpDocKind,_tmpSendTo)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every file record of one note, in whatever order SQLite produces, because the query
   * has no ORDER BY. A note with no files gives an empty list.
   */
  public override suspend fun files(noteId: Long): List<NoteFileEntity> {
    val _sql: String = "SELECT * FROM note_files WHERE noteId = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, noteId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _result: MutableList<NoteFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NoteFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpNoteId: Long
          _tmpNoteId = _stmt.getLong(_columnIndexOfNoteId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUploaded).toInt()
          _tmpUploaded = _tmp != 0
          _item = NoteFileEntity(_tmpId,_tmpNoteId,_tmpPath,_tmpName,_tmpMime,_tmpSizeBytes,_tmpKind,_tmpCreatedAt,_tmpUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one file record by its own id, or null when none matches. The read runs on a read-only
   * connection.
   */
  public override suspend fun file(id: Long): NoteFileEntity? {
    val _sql: String = "SELECT * FROM note_files WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _result: NoteFileEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpNoteId: Long
          _tmpNoteId = _stmt.getLong(_columnIndexOfNoteId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUploaded).toInt()
          _tmpUploaded = _tmp != 0
          _result = NoteFileEntity(_tmpId,_tmpNoteId,_tmpPath,_tmpName,_tmpMime,_tmpSizeBytes,_tmpKind,_tmpCreatedAt,_tmpUploaded)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * SUM over zero rows is NULL in SQL, so COALESCE turns it into 0. For example, files of 100 and
   * 250 bytes give 350, and an empty table gives 0.
   */
  public override suspend fun totalBytes(): Long {
    val _sql: String = "SELECT COALESCE(SUM(sizeBytes), 0) FROM note_files"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // An aggregate without GROUP BY returns exactly one row, so the else branch is only a
        // fallback, and it also yields 0.
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks a note up by its clientId text. If several notes share that clientId, only the first row
   * SQLite returns is used; if none matches, the result is null.
   */
  public override suspend fun byClientId(clientId: String): NoteEntity? {
    val _sql: String = "SELECT * FROM notes WHERE clientId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfQueued: Int = getColumnIndexOrThrow(_stmt, "queued")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
        val _columnIndexOfDocKind: Int = getColumnIndexOrThrow(_stmt, "docKind")
        val _columnIndexOfSendTo: Int = getColumnIndexOrThrow(_stmt, "sendTo")
        val _result: NoteEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          val _tmpCallId: Long?
          if (_stmt.isNull(_columnIndexOfCallId)) {
            _tmpCallId = null
          } else {
            _tmpCallId = _stmt.getLong(_columnIndexOfCallId)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpQueued: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfQueued).toInt()
          _tmpQueued = _tmp != 0
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpServerStatus: String?
          if (_stmt.isNull(_columnIndexOfServerStatus)) {
            _tmpServerStatus = null
          } else {
            _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
          }
          val _tmpDocKind: String?
          if (_stmt.isNull(_columnIndexOfDocKind)) {
            _tmpDocKind = null
          } else {
            _tmpDocKind = _stmt.getText(_columnIndexOfDocKind)
          }
          val _tmpSendTo: String?
          if (_stmt.isNull(_columnIndexOfSendTo)) {
            _tmpSendTo = null
          } else {
            _tmpSendTo = _stmt.getText(_columnIndexOfSendTo)
          }
          _result = NoteEntity(_tmpId,_tmpAt,_tmpText,_tmpQuestUid,_tmpCallId,_tmpCategory,_tmpQueued,_tmpClientId,_tmpServerId,_tmpServerStatus,_tmpDocKind,_tmpSendTo)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts notes that are queued but have no serverId yet, and emits again on every write to
   * notes. For example, once setServer gives a queued note serverId 17, the next emission is one
   * lower.
   */
  public override fun observeUnsent(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM notes WHERE queued = 1 AND serverId IS NULL"
    return createFlow(__db, false, arrayOf("notes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT returns one row even when nothing matches, so a table with no unsent notes emits 0
        // from the step branch.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the text of the note with this id. If the id matches no row, step() finishes
   * without error and nothing changes. Because the write touches notes, observeNotes and
   * observeUnsent run their queries again.
   */
  public override suspend fun setText(id: Long, text: String) {
    val _sql: String = "UPDATE notes SET text = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the new text and placeholder 2 is the id, matching the order in the
        // SQL.
        _stmt.bindText(_argIndex, text)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // For an UPDATE or a DELETE, a single step() runs the statement; there are no result rows
        // to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one file record by its own id, and the write makes observeFiles emit without it. Only
   * the database row is removed; nothing here touches anything at the record's path.
   */
  public override suspend fun deleteFile(id: Long) {
    val _sql: String = "DELETE FROM note_files WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every file record whose noteId matches, in one statement. If no rows match, nothing is
   * removed and no error is raised.
   */
  public override suspend fun deleteFiles(noteId: Long) {
    val _sql: String = "DELETE FROM note_files WHERE noteId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, noteId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The statement names only the notes table. Rows in note_files are removed by noteId through
   * deleteFiles.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM notes WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes serverId and serverStatus in one statement. Passing null for either stores SQL NULL, so
   * setServer(id, null, null) clears the server link, and if queued is 1, observeUnsent counts the
   * note again.
   */
  public override suspend fun setServer(
    id: Long,
    serverId: Long?,
    status: String?,
  ) {
    val _sql: String = "UPDATE notes SET serverId = ?, serverStatus = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null serverId is bound as SQL NULL, which is exactly what the IS NULL test in
        // observeUnsent matches.
        if (serverId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, serverId)
        }
        _argIndex = 2
        if (status == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, status)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches by clientId rather than by id, so every note with this clientId gets the new status.
   * serverId is left unchanged.
   */
  public override suspend fun setServerStatus(clientId: String, status: String?) {
    val _sql: String = "UPDATE notes SET serverStatus = ? WHERE clientId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (status == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, status)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the uploaded flag of one file record to 1. resetUploaded sets the flag back to 0, for all
   * of one note's files at once.
   */
  public override suspend fun markUploaded(id: Long) {
    val _sql: String = "UPDATE note_files SET uploaded = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the document kind, the recipient and a new clientId, and clears serverId and serverStatus
   * in the same statement. The note then looks unsent again: with queued at 1 it counts in
   * observeUnsent, and byClientId finds it only under the new clientId.
   */
  public override suspend fun markDocumentRaw(
    id: Long,
    kind: String?,
    sendTo: String?,
    clientId: String?,
  ) {
    // There are four placeholders, in the order kind, sendTo, clientId, id. The two NULL
    // assignments are literal SQL and take no arguments.
    val _sql: String = "UPDATE notes SET docKind = ?, sendTo = ?, clientId = ?, serverId = NULL, serverStatus = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (kind == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, kind)
        }
        _argIndex = 2
        // A null argument sets its column to SQL NULL.
        if (sendTo == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sendTo)
        }
        _argIndex = 3
        if (clientId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, clientId)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets uploaded to 0 on every file record of the note in one statement. Notes without files are
   * unaffected, and no error is raised.
   */
  public override suspend fun resetUploaded(noteId: Long) {
    val _sql: String = "UPDATE note_files SET uploaded = 0 WHERE noteId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, noteId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converters this implementation needs. The list is empty because every column
   * maps directly to a Long, a String, or a boolean stored as 1 or 0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
