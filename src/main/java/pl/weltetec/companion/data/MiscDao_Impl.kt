/*
 * Implements MiscDao on a Room database, keeping notification marks, quiz answers and per-day
 * usage minutes. Writes pass entities to adapters built once in init and shared by every call,
 * inside performSuspending write transactions. Reads prepare SQL on the supplied connection, step
 * through rows into Kotlin values, and close the statement in a finally block. The two Flow
 * methods use createFlow, which re-runs the query whenever the named table is invalidated, so
 * observers of answers or usage get a fresh list after each write to that table.
 */
package pl.weltetec.companion.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REDUNDANT_CAST",
    "REDUNDANT_PROPERTY_OVERRIDE",
    "REDUNDANT_NULLABLE",
    "REMOVAL",
)
public class MiscDao_Impl(
    __db: RoomDatabase,
) : MiscDao {
  /**
   * Source of connections for every method. Nothing else is held beyond the three adapters.
   */
  private val __db: RoomDatabase

  /**
   * OR IGNORE makes an insert that breaks a constraint skip silently instead of throwing, so
   * markNotified never fails on a repeated mark.
   */
  private val __insertAdapterOfNotifiedEntity: EntityInsertAdapter<NotifiedEntity>

  /**
   * OR REPLACE deletes any conflicting row and writes the new one, so answering again overwrites
   * answer and at instead of failing.
   */
  private val __insertAdapterOfAnswerEntity: EntityInsertAdapter<AnswerEntity>

  /**
   * Upsert tries the plain insert first, and on a unique-constraint conflict runs the update
   * statement for that entity instead.
   */
  private val __upsertAdapterOfUsageEntity: EntityUpsertAdapter<UsageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfNotifiedEntity = object : EntityInsertAdapter<NotifiedEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `notified` (`key`,`at`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NotifiedEntity) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.at)
      }
    }
    this.__insertAdapterOfAnswerEntity = object : EntityInsertAdapter<AnswerEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `answers` (`key`,`questUid`,`answer`,`at`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AnswerEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.questUid)
        statement.bindText(3, entity.answer)
        statement.bindLong(4, entity.at)
      }
    }
    // There is no conflict clause, so a clashing row raises the constraint error that sends the
    // upsert to the update path.
    this.__upsertAdapterOfUsageEntity = EntityUpsertAdapter<UsageEntity>(object : EntityInsertAdapter<UsageEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `usage` (`day`,`category`,`minutes`,`topApps`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UsageEntity) {
        statement.bindText(1, entity.day)
        statement.bindText(2, entity.category)
        statement.bindLong(3, entity.minutes.toLong())
        statement.bindText(4, entity.topApps)
      }
    }, object : EntityDeleteOrUpdateAdapter<UsageEntity>() {
      protected override fun createQuery(): String = "UPDATE `usage` SET `day` = ?,`category` = ?,`minutes` = ?,`topApps` = ? WHERE `day` = ? AND `category` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UsageEntity) {
        statement.bindText(1, entity.day)
        statement.bindText(2, entity.category)
        statement.bindLong(3, entity.minutes.toLong())
        statement.bindText(4, entity.topApps)
        // Parameters 5 and 6 fill the WHERE clause with the entity's own day and category. The
        // update therefore rewrites minutes and topApps of the matching row and never moves it to
        // another key.
        statement.bindText(5, entity.day)
        statement.bindText(6, entity.category)
      }
    })
  }

  /**
   * false, true means a writable connection inside a transaction.
   */
  public override suspend fun markNotified(n: NotifiedEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNotifiedEntity.insert(_connection, n)
  }

  public override suspend fun answer(a: AnswerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnswerEntity.insert(_connection, a)
  }

  /**
   * The whole list is written in one transaction, so a failure partway leaves none of the rows
   * applied. An empty list writes nothing.
   */
  public override suspend fun upsertUsage(rows: List<UsageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfUsageEntity.upsert(_connection, rows)
  }

  /**
   * The bound is inclusive: with since = 1000, a mark at exactly 1000 is returned.
   */
  public override suspend fun notifiedSince(since: Long): List<String> {
    val _sql: String = "SELECT key FROM notified WHERE at >= ?"
    // true, false means a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is read as text with no null check.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun answeredKeys(): List<String> {
    val _sql: String = "SELECT key FROM answers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAnsweredKeys(): Flow<List<String>> {
    val _sql: String = "SELECT key FROM answers"
    // The false argument runs the query outside a transaction. The arrayOf("answers") list names
    // the only table whose changes trigger a new emission.
    return createFlow(__db, false, arrayOf("answers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * With answers at 500, 1000 and 1500 and since = 1000, the result is 2. The value is narrowed
   * from Long to Int.
   */
  public override suspend fun answeredSince(since: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM answers WHERE at >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) yields a row even when nothing matches, so this 0 is only a fallback.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun usagePerDay(since: String): List<DayMinutes> {
    // Day is compared as text, so the cut-off follows string order. A sum above the Int range
    // wraps in toInt.
    val _sql: String = "SELECT day, SUM(minutes) AS minutes FROM usage WHERE day >= ? GROUP BY day ORDER BY day"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, since)
        // These indices follow the column order of the SELECT, so reordering the query means
        // changing them.
        val _columnIndexOfDay: Int = 0
        val _columnIndexOfMinutes: Int = 1
        val _result: MutableList<DayMinutes> = mutableListOf()
        while (_stmt.step()) {
          val _item: DayMinutes
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          _item = DayMinutes(_tmpDay,_tmpMinutes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUsage(day: String): Flow<List<UsageEntity>> {
    // Rows come back largest first, e.g. minutes 30, 20, 5.
    val _sql: String = "SELECT * FROM usage WHERE day = ? ORDER BY minutes DESC"
    return createFlow(__db, false, arrayOf("usage")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, day)
        // SELECT * takes its column order from the table, so columns are found by name. A missing
        // column throws here, before any row is read.
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfTopApps: Int = getColumnIndexOrThrow(_stmt, "topApps")
        val _result: MutableList<UsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UsageEntity
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpMinutes: Int
          // Minutes are stored as integer and narrowed to Int, matching how they were bound with
          // toLong on write.
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpTopApps: String
          _tmpTopApps = _stmt.getText(_columnIndexOfTopApps)
          _item = UsageEntity(_tmpDay,_tmpCategory,_tmpMinutes,_tmpTopApps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is bound as text or a long directly, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
