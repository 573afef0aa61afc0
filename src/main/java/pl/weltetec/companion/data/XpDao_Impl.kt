/*
 * Persists and reads XP award rows in the xp table through the Room database passed to the
 * constructor. Writes go through one insert adapter built in init, which binds each entity field
 * to a fixed column order. Reads prepare a statement on the connection Room lends, map each row
 * back to an XpEntity, and close the statement in finally. The two private converters store
 * Profession as its constant name, so both must change together when the enum does. observeAll
 * emits again whenever the xp table changes, while the suspend queries run once per call.
 */
package pl.weltetec.companion.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import pl.weltetec.companion.domain.Profession

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class XpDao_Impl(
  __db: RoomDatabase,
) : XpDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every insert; holds the SQL and the binding for one
   * XpEntity.
   */
  private val __insertAdapterOfXpEntity: EntityInsertAdapter<XpEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfXpEntity = object : EntityInsertAdapter<XpEntity>() {
      // nullif turns an id of 0 into NULL so SQLite assigns the next rowid, e.g. XpEntity(id = 0,
      // ...) gets a new key, while a nonzero id is stored as given and aborts the statement if
      // that id already exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `xp` (`id`,`at`,`profession`,`xp`,`reason`,`decisionId`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: XpEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, __Profession_enumToString(entity.profession))
        statement.bindLong(4, entity.xp.toLong())
        statement.bindText(5, entity.reason)
        // decisionId is optional, so column 6 gets SQL NULL rather than a number when the entity
        // has no decision.
        val _tmpDecisionId: Long? = entity.decisionId
        if (_tmpDecisionId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDecisionId)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the row id SQLite assigned, or the given id
   * when it is nonzero.
   */
  public override suspend fun insert(x: XpEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfXpEntity.insertAndReturnId(_connection, x)
    _result
  }

  public override fun observeAll(): Flow<List<XpEntity>> {
    val _sql: String = "SELECT * FROM xp ORDER BY at DESC"
    // Registers on the xp table, so any write to it reruns this block and emits a fresh list,
    // newest at first.
    return createFlow(__db, false, arrayOf("xp")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once per query; a missing column throws before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfProfession: Int = getColumnIndexOrThrow(_stmt, "profession")
        val _columnIndexOfXp: Int = getColumnIndexOrThrow(_stmt, "xp")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfDecisionId: Int = getColumnIndexOrThrow(_stmt, "decisionId")
        val _result: MutableList<XpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: XpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpProfession: Profession
          // Throws IllegalArgumentException if the stored text is not one of the known Profession
          // names.
          _tmpProfession = __Profession_stringToEnum(_stmt.getText(_columnIndexOfProfession))
          val _tmpXp: Int
          // The column is read as Long and narrowed to Int, mirroring how insert widened it.
          _tmpXp = _stmt.getLong(_columnIndexOfXp).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpDecisionId: Long?
          if (_stmt.isNull(_columnIndexOfDecisionId)) {
            _tmpDecisionId = null
          } else {
            _tmpDecisionId = _stmt.getLong(_columnIndexOfDecisionId)
          }
          _item = XpEntity(_tmpId,_tmpAt,_tmpProfession,_tmpXp,_tmpReason,_tmpDecisionId)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun forDecision(decisionId: Long): List<XpEntity> {
    val _sql: String = "SELECT * FROM xp WHERE decisionId = ?"
    // Read-only and outside a transaction; returns an empty list when no row has this decisionId.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, decisionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfProfession: Int = getColumnIndexOrThrow(_stmt, "profession")
        val _columnIndexOfXp: Int = getColumnIndexOrThrow(_stmt, "xp")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfDecisionId: Int = getColumnIndexOrThrow(_stmt, "decisionId")
        val _result: MutableList<XpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: XpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpProfession: Profession
          _tmpProfession = __Profession_stringToEnum(_stmt.getText(_columnIndexOfProfession))
          val _tmpXp: Int
          _tmpXp = _stmt.getLong(_columnIndexOfXp).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpDecisionId: Long?
          if (_stmt.isNull(_columnIndexOfDecisionId)) {
            _tmpDecisionId = null
          } else {
            _tmpDecisionId = _stmt.getLong(_columnIndexOfDecisionId)
          }
          _item = XpEntity(_tmpId,_tmpAt,_tmpProfession,_tmpXp,_tmpReason,_tmpDecisionId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts xp rows whose decision belongs to one of the given quest uids, has action DONE and is
   * not marked undone.
   */
  public override suspend fun doneXpCount(uids: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM xp x JOIN decisions d ON x.decisionId = d.id WHERE d.questUid IN (")
    val _inputSize: Int = uids.size
    // Adds one placeholder per uid, e.g. three uids give IN (?,?,?), so the binding loop below
    // must bind every uid in order starting at index 1.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND d.action = 'DONE' AND d.undone = 0")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in uids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        // COUNT(*) yields one row; the 0 fallback only covers a step that returns no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * The when lists every constant, so a new Profession fails to compile here until it is mapped.
   */
  private fun __Profession_enumToString(_value: Profession): String {
    val _tmp: String = when (_value) {
      Profession.TECH -> "TECH"
      Profession.TRADE -> "TRADE"
      Profession.BUILDER -> "BUILDER"
      Profession.RANGER -> "RANGER"
      Profession.CLARITY -> "CLARITY"
    }
    return _tmp
  }

  /**
   * Inverse of the mapping above; unmatched text throws instead of falling back to a default.
   */
  private fun __Profession_stringToEnum(_value: String): Profession = when (_value) {
    "TECH" -> Profession.TECH
    "TRADE" -> Profession.TRADE
    "BUILDER" -> Profession.BUILDER
    "RANGER" -> Profession.RANGER
    "CLARITY" -> Profession.CLARITY
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * The list is empty because every column maps through built-in bindings or the enum helpers
   * above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
