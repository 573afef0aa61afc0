/*
 * Implements OutboxDao on Room's SQLite connection API: each method prepares a statement, binds
 * its parameters, steps through it and closes it in a finally block. Writes run through
 * performSuspending as a writing transaction and one-shot reads as read-only work. The two observe
 * methods use createFlow on the outbox table, so they re-query whenever that table changes. Every
 * full-row read goes through readRows, and single-column results go through countRows and texts.
 * Rows become due by nextAttemptAt, are ordered by createdAt, and are removed by id, by pruning of
 * old usage rows, or by a clientId match inside payloadJson.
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
 * Persists OutboxEntity rows in the outbox table; target is stored as its constant name.
 */
@Suppress("UNCHECKED_CAST")
public class OutboxDao_Impl(
  private val db: RoomDatabase,
) : OutboxDao {
  /**
   * Holds the insert SQL together with its binding; bind positions 1 to 10 follow the column list
   * in createQuery.
   */
  private val insertAdapter: EntityInsertAdapter<OutboxEntity> = object : EntityInsertAdapter<OutboxEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. A nonzero id is
    // inserted as given, and under OR ABORT a clash with an existing id aborts the statement with
    // a constraint error.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `outbox` (`id`,`clientId`,`target`,`kind`,`payloadJson`,`createdAt`,`attempts`,`lastError`,`nextAttemptAt`,`questUid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.clientId)
      // The enum is stored by name, and readRows maps it back with valueOf; a row whose stored
      // name matches no constant throws IllegalArgumentException when read.
      statement.bindText(3, entity.target.name)
      statement.bindText(4, entity.kind)
      statement.bindText(5, entity.payloadJson)
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.attempts.toLong())
      val _tmpLastError: String? = entity.lastError
      // Nullable columns are bound to NULL explicitly rather than to an empty string.
      if (_tmpLastError == null) statement.bindNull(8) else statement.bindText(8, _tmpLastError)
      statement.bindLong(9, entity.nextAttemptAt)
      val _tmpQuestUid: String? = entity.questUid
      if (_tmpQuestUid == null) statement.bindNull(10) else statement.bindText(10, _tmpQuestUid)
    }
  }

  /**
   * Returns the rowid that the insert produced, which is the assigned id when e.id was 0.
   */
  public override suspend fun insert(e: OutboxEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, e)
  }

  public override suspend fun ready(now: Long, limit: Int): List<OutboxEntity> {
    // Returns due rows, oldest first, capped at limit. Example: with now = 1000, rows due at 900
    // and 1000 are returned and a row due at 1001 is not.
    val _sql: String = "SELECT * FROM outbox WHERE nextAttemptAt <= ? ORDER BY createdAt LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, now)
        _stmt.bindLong(2, limit.toLong())
        // The finally block below closes the statement even if mapping a row throws.
        readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM outbox WHERE id = ?")
    try {
      _stmt.bindLong(1, id)
      // Deleting an id that does not exist changes nothing and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun fail(id: Long, error: String, next: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE outbox SET attempts=attempts+1, nextAttemptAt=?, lastError=? WHERE id=?")
    try {
      _stmt.bindLong(1, next)
      _stmt.bindText(2, error)
      _stmt.bindLong(3, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun observeRecent(): Flow<List<OutboxEntity>> =
      createFlow(db, false, arrayOf("outbox")) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM outbox ORDER BY createdAt DESC LIMIT 60")
        try {
          readRows(_stmt)
        } finally {
          _stmt.close()
        }
      }

  public override fun observeCount(): Flow<Int> =
      createFlow(db, false, arrayOf("outbox")) { _connection -> countRows(_connection.prepare("SELECT COUNT(*) FROM outbox")) }

  public override suspend fun count(): Int = performSuspending(db, true, false) { _connection ->
    countRows(_connection.prepare("SELECT COUNT(*) FROM outbox"))
  }

  /**
   * DISTINCT lists a quest with several queued rows once; rows without a questUid are excluded.
   */
  public override suspend fun pendingQuestUids(): List<String> = performSuspending(db, true, false) { _connection ->
    texts(_connection.prepare("SELECT DISTINCT questUid FROM outbox WHERE questUid IS NOT NULL"))
  }

  /**
   * Compares against the stored enum name written by bind, so it matches only rows whose target
   * constant is named VIKUNJA.
   */
  public override suspend fun pendingVikunjaQuestUids(): List<String> = performSuspending(db, true, false) { _connection ->
    texts(_connection.prepare("SELECT DISTINCT questUid FROM outbox WHERE target = 'VIKUNJA' AND questUid IS NOT NULL"))
  }

  public override suspend fun pruneUsage(n: Int): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM outbox WHERE kind = 'usage' AND id NOT IN (SELECT id FROM outbox WHERE kind = 'usage' ORDER BY createdAt DESC LIMIT ?)")
    try {
      _stmt.bindLong(1, n.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * There is no ORDER BY, so the order of the returned rows is not specified.
   */
  public override suspend fun byKind(kind: String): List<OutboxEntity> = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM outbox WHERE kind = ?")
    try {
      _stmt.bindText(1, kind)
      readRows(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteByClientId(clientId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM outbox WHERE kind = 'doc.create' AND payloadJson LIKE '%\"clientId\":\"' || ? || '\"%'")
    try {
      _stmt.bindText(1, clientId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** Reads every row of a prepared SELECT * FROM outbox; the caller closes the statement. */
  private fun readRows(_stmt: SQLiteStatement): List<OutboxEntity> {
    // Columns are looked up by name once, before the loop, so any SELECT * on outbox maps the same
    // way; a missing column throws.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
    val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
    val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
    val _result: MutableList<OutboxEntity> = mutableListOf()
    // step() returns false after the last row, so an empty result gives an empty list.
    while (_stmt.step()) {
      // The arguments are positional and must follow the order of OutboxEntity's constructor;
      // attempts is read as a Long and narrowed to Int.
      _result.add(OutboxEntity(
        _stmt.getLong(_columnIndexOfId),
        _stmt.getText(_columnIndexOfClientId),
        OutboxTarget.valueOf(_stmt.getText(_columnIndexOfTarget)),
        _stmt.getText(_columnIndexOfKind),
        _stmt.getText(_columnIndexOfPayloadJson),
        _stmt.getLong(_columnIndexOfCreatedAt),
        _stmt.getLong(_columnIndexOfAttempts).toInt(),
        if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        _stmt.getLong(_columnIndexOfNextAttemptAt),
        if (_stmt.isNull(_columnIndexOfQuestUid)) null else _stmt.getText(_columnIndexOfQuestUid),
      ))
    }
    return _result
  }

  private fun countRows(_stmt: SQLiteStatement): Int = try {
    // COUNT(*) always yields one row; the 0 covers a statement that yields none.
    if (_stmt.step()) _stmt.getLong(0).toInt() else 0
  } finally {
    _stmt.close()
  }

  private fun texts(_stmt: SQLiteStatement): List<String> = try {
    val _result: MutableList<String> = mutableListOf()
    // Reads the first column only; both callers filter out NULL questUid, so getText never meets a
    // NULL here.
    while (_stmt.step()) _result.add(_stmt.getText(0))
    _result
  } finally {
    _stmt.close()
  }

  public companion object {
    /**
     * No type converters are needed because the one enum column is handled by name in bind and
     * readRows.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
